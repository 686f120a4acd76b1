package de.eq3.tools.liblandevice.utils;

/**
 * The description of one device-specific configuration parameter, as a device lists it in its configuration
 * structure: <code>id,name,dataType</code> (parameters are separated by ';'), e.g. <code>1,router_mode,UINT8</code>.
 */
public class DeviceConfigurationParameter {

	/**
	 * How a value is encoded (see {@link DeviceConfigurationEncoder}).
	 */
	public enum DataType {
		BOOL, STRING, UINT8, UINT16, UINT32
	}

	private final String id;
	private final String name;
	private final DataType dataType;

	/**
	 * @param description <code>id,name,dataType</code>
	 * @throws IllegalArgumentException or ArrayIndexOutOfBoundsException when the description is not of this form
	 */
	public DeviceConfigurationParameter(String description) {
		String[] fields = description.split(",");
		// Parsing and printing the id normalizes it: " 01 " becomes "1". A non-number throws
		// NumberFormatException, which is an IllegalArgumentException.
		id = Integer.toString(Integer.parseInt(fields[0].trim()));
		name = fields[1].trim();
		// Case is ignored, so "uint8" gives UINT8. An unknown type throws
		// IllegalArgumentException.
		dataType = DataType.valueOf(fields[2].trim().toUpperCase());
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public DataType getDataType() {
		return dataType;
	}

	@Override
	public String toString() {
		// Gives back the description form, with the data type in upper case.
		return id + "," + name + "," + dataType;
	}
}
