package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * The firmware update state of a device, as the backend knows it (FIRMWARE_UPDATE_STATE; the name travels to it).
 */
public enum HMIPDeviceFirmwareUpdateState {
    /**
     * Storage holds the numeric value while the backend gets the name, so both renaming and
     * renumbering break a consumer.
     */
    UP_TO_DATE(0),
    NEW_FIRMWARE_AVAILABLE(1),
    DELIVER_FIRMWARE_IMAGE(2),
    READY_FOR_UPDATE(3),
    DO_UPDATE_PENDING(4),
    PERFORMING_UPDATE(5);

    private final int value;

    private HMIPDeviceFirmwareUpdateState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static HMIPDeviceFirmwareUpdateState getByValue(int value) throws InvalidEnumValueException {
        // Unknown values throw InvalidEnumValueException; there is no default state.
        for (HMIPDeviceFirmwareUpdateState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        throw new InvalidEnumValueException("Unknown firmware update state " + value);
    }
}
