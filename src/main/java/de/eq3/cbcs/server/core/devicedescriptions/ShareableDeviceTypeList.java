package de.eq3.cbcs.server.core.devicedescriptions;

import de.eq3.cbcs.devicedescription.DeviceType;

import io.vertx.core.shareddata.Shareable;

import java.util.ArrayList;
import java.util.List;

/**
 * The device types known for one manufacturer code and device type id ("devicemanagement.hmip.devicetypes" maps
 * the {@link DeviceTypeMapKey} to it): one device type per firmware version range, since a new firmware may
 * bring another description (e.g. more channels).
 */
public class ShareableDeviceTypeList implements Shareable {

    /**
     * Entries keep the order they were added in, and ranges may overlap.
     */
    private final List<Entry> entries = new ArrayList<>();

    /**
     * Adds the device type of the devices whose firmware version lies within the range (both ends included).
     */
    public void addDeviceType(DeviceType deviceType, int minFirmwareVersion, int maxFirmwareVersion) {
        entries.add(new Entry(deviceType, minFirmwareVersion, maxFirmwareVersion));
    }

    /**
     * @param firmwareVersion the firmware version of a device
     * @return the device type of that firmware version, or null if no range contains it
     */
    public DeviceType getDeviceTypeByVersion(int firmwareVersion) {
        // The first entry in insertion order whose range holds the version wins. For example, with
        // 0-100 added before 50-200, version 60 gets the first device type.
        for (Entry entry : entries) {
            if (firmwareVersion >= entry.minFirmwareVersion && firmwareVersion <= entry.maxFirmwareVersion) {
                return entry.deviceType;
            }
        }
        // An empty list also gives null.
        return null;
    }

    private static class Entry {
        private final DeviceType deviceType;
        private final int minFirmwareVersion;
        private final int maxFirmwareVersion;

        Entry(DeviceType deviceType, int minFirmwareVersion, int maxFirmwareVersion) {
            this.deviceType = deviceType;
            this.minFirmwareVersion = minFirmwareVersion;
            this.maxFirmwareVersion = maxFirmwareVersion;
        }
    }
}
