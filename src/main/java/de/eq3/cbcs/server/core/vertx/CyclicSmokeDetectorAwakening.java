package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.IDevice;

/**
 * Smoke detectors listen only in their cycle, so frames to them must wait for their awakening: the transaction
 * manager must not suspend a direct execution command to them.
 */
public final class CyclicSmokeDetectorAwakening {

    /** type name prefix of the HomeMatic IP smoke detectors */
    public static final String SMOKE_DETECTOR_TYPE_PREFIX = "HmIP-SWSD";

    private CyclicSmokeDetectorAwakening() {
    }

    /**
     * @return true if the device is a smoke detector
     */
    public static boolean isSmokeDetector(IDevice device) {
        DeviceType deviceType = device.getDeviceType();
        // A device without a type or without a device description never counts as a smoke
        // detector. The prefix match is case sensitive.
        return deviceType != null && deviceType.getDeviceDescription() != null
                && deviceType.getDeviceDescription().getTypeName().startsWith(SMOKE_DETECTOR_TYPE_PREFIX);
    }
}
