package org.eclipse.smarthome.core.library.types;

import org.eclipse.smarthome.core.types.Command;
import org.eclipse.smarthome.core.types.State;

/**
 * Stand-in for Eclipse SmartHome's HSBType: a color as hue (0..360), saturation and brightness (0..100).
 */
public class HSBType implements Command, State {

	private final double hue;
	private final double saturation;
	private final double brightness;

	public HSBType(double hue, double saturation, double brightness) {
		this.hue = hue;
		this.saturation = saturation;
		this.brightness = brightness;
	}

	/** The color of red, green and blue (0..255 each). */
	public static HSBType fromRGB(int red, int green, int blue) {
		int max = Math.max(red, Math.max(green, blue));
		int min = Math.min(red, Math.min(green, blue));
		double delta = max - min;
		double hue = 0;
		if (delta > 0) {
			if (max == red) {
				hue = 60 * ((green - blue) / delta);
			} else if (max == green) {
				hue = 60 * ((blue - red) / delta + 2);
			} else {
				hue = 60 * ((red - green) / delta + 4);
			}
		}
		return new HSBType(hue < 0 ? hue + 360 : hue, max == 0 ? 0 : delta * 100 / max, max * 100 / 255.0);
	}

	public double getHue() {
		return hue;
	}

	public double getSaturation() {
		return saturation;
	}

	public double getBrightness() {
		return brightness;
	}

	/** Red, green and blue (0..255 each). */
	public int[] toRGB() {
		// Gives ints from 0 to 255, whereas the real toRGB gives PercentType values from 0 to 100.
		double v = brightness * 2.55;
		double s = saturation / 100;
		double h = (hue % 360) / 60;
		double f = h - Math.floor(h);
		double p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
		double[][] sectors = { { v, t, p }, { q, v, p }, { p, v, t }, { p, q, v }, { t, p, v }, { v, p, q } };
		double[] rgb = sectors[(int) h];
		return new int[] { (int) Math.round(rgb[0]), (int) Math.round(rgb[1]), (int) Math.round(rgb[2]) };
	}

	@Override
	public String toString() {
		return Math.round(hue) + "," + Math.round(saturation) + "," + Math.round(brightness);
	}
}
