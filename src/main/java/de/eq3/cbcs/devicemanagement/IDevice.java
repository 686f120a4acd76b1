package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;

/**
 * A device in the network of an access point.
 */
public interface IDevice {

    /** the id of the device (its SGTIN as hex string) */
    String getID();

    /** the network address of the device (3 bytes as hex string) */
    String getAddress();

    /**
     * May be null; an HMIPDevice has none until setAccessPoint is called.
     */
    IAccessPoint getAccessPoint();

    void setAccessPoint(IAccessPoint accessPoint);

    /**
     * Supplies the manufacturer code and type id that are stored with the device.
     */
    DeviceType getDeviceType();

    /** whether device or link configuration still has to be transmitted to the device */
    boolean isAnyConfigurationTransmissionPending();
}
