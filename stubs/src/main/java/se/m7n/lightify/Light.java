package se.m7n.lightify;

/**
 * Stand-in for the Lightify library's light: its state as the gateway last listed it.
 */
public class Light {

	private final String address;
	private final int type;
	private final boolean on;
	private final int luminance;
	private final int temperature;
	private final int red, green, blue;
	private final String name;

	/** From the fields of a line of <code>LIST</code> (see {@link Connection}). */
	Light(String[] fields) {
		address = fields[0];
		type = Integer.parseInt(fields[1]);
		on = fields[2].equals("1");
		luminance = Integer.parseInt(fields[3]);
		temperature = Integer.parseInt(fields[4]);
		red = Integer.parseInt(fields[5]);
		green = Integer.parseInt(fields[6]);
		blue = Integer.parseInt(fields[7]);
		name = fields[8];
	}

	public String getAddress() {
		return address;
	}

	public int getType() {
		return type;
	}

	public boolean isOn() {
		return on;
	}

	public int getLuminance() {
		return luminance;
	}

	public int getTemperature() {
		return temperature;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public String getName() {
		return name;
	}
}
