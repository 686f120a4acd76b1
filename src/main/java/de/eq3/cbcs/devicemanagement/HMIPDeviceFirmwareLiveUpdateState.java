package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * The state of a live (foreground) firmware update of a device: DELIVER_FIRMWARE_IMAGE once the device has
 * answered the update, so that a repeated update waits for its info frame at once.
 */
public enum HMIPDeviceFirmwareLiveUpdateState {
    /**
     * The values are the stored form (Persistent 18), so keep them stable when adding constants.
     */
    UP_TO_DATE(0),
    DELIVER_FIRMWARE_IMAGE(1);

    private final int value;

    private HMIPDeviceFirmwareLiveUpdateState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static HMIPDeviceFirmwareLiveUpdateState getByValue(int value) throws InvalidEnumValueException {
        // An unknown stored value throws InvalidEnumValueException rather than falling back to
        // UP_TO_DATE.
        for (HMIPDeviceFirmwareLiveUpdateState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        throw new InvalidEnumValueException("Unknown firmware live update state " + value);
    }
}
