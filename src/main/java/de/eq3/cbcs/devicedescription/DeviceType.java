package de.eq3.cbcs.devicedescription;

/**
 * A device type: manufacturer code and device type id as the device reports them, and the description of devices
 * of this type.
 */
public class DeviceType {

    /**
     * Manufacturer code and type id come as the device reports them; neither is checked here.
     */
    private final int manufacturerCode;
    private final int deviceTypeId;
    private final HMIPDeviceDescription deviceDescription;

    public DeviceType(int manufacturerCode, int deviceTypeId, HMIPDeviceDescription deviceDescription) {
        this.manufacturerCode = manufacturerCode;
        this.deviceTypeId = deviceTypeId;
        this.deviceDescription = deviceDescription;
    }

    /** the same device type under another (virtual) manufacturer code */
    public DeviceType(DeviceType deviceType, int manufacturerCode) {
        // Shares the description object of the given type, so only the manufacturer code differs
        // between the two.
        this(manufacturerCode, deviceType.deviceTypeId, deviceType.deviceDescription);
    }

    public int getManufacturerCode() {
        return manufacturerCode;
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public HMIPDeviceDescription getDeviceDescription() {
        return deviceDescription;
    }

    @Override
    public String toString() {
        return "DeviceType [manufacturer=" + manufacturerCode + ", type=" + deviceTypeId + ", " + deviceDescription + "]";
    }
}
