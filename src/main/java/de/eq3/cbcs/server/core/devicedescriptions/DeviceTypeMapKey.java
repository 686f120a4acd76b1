/*
 * Immutable value key made of manufacturer code and device type id. Implementing vert.x Shareable
 * lets it be used as a key in local shared maps, and two keys are equal exactly when both numbers
 * match.
 */
package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicedescription.DeviceType;

import io.vertx.core.shareddata.Shareable;

/**
 * Key of the shared maps by device type: manufacturer code and device type id.
 */
public final class DeviceTypeMapKey implements Shareable {

    private final int manufacturerCode;
    private final int deviceTypeId;

    public DeviceTypeMapKey(int manufacturerCode, int deviceTypeId) {
        this.manufacturerCode = manufacturerCode;
        this.deviceTypeId = deviceTypeId;
    }

    public DeviceTypeMapKey(DeviceType deviceType) {
        this(deviceType.getManufacturerCode(), deviceType.getDeviceTypeId());
    }

    public int getManufacturerCode() {
        return manufacturerCode;
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    @Override
    public boolean equals(Object obj) {
        // Also false for null.
        if (!(obj instanceof DeviceTypeMapKey)) {
            return false;
        }
        DeviceTypeMapKey other = (DeviceTypeMapKey) obj;
        return manufacturerCode == other.manufacturerCode && deviceTypeId == other.deviceTypeId;
    }

    @Override
    public int hashCode() {
        // For example, (1, 2) hashes to 33; different pairs such as (0, 31) and (1, 0) can
        // collide, and equals then tells them apart.
        return 31 * manufacturerCode + deviceTypeId;
    }

    @Override
    public String toString() {
        return manufacturerCode + "/" + deviceTypeId;
    }
}
