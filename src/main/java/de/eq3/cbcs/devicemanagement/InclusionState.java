package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * How far the inclusion of a device into the network of its access point has come.
 */
public enum InclusionState {
    /** the device is known but not (or no longer) part of the network */
    NOT_INCLUDED(0),
    /** the device has joined, its inclusion (key exchange, configuration) is running */
    INCLUSION_IN_PROGRESS(1),
    /** the device is part of the network */
    INCLUDED(2);

    /**
     * The value is the stored form (Persistent 9 of HMIPDevice), so changing a value breaks stored
     * devices.
     */
    private final int value;

    private InclusionState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static InclusionState getByValue(int value) throws InvalidEnumValueException {
        // An unknown stored value throws InvalidEnumValueException instead of defaulting to a
        // state.
        for (InclusionState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        throw new InvalidEnumValueException("Unknown inclusion state " + value);
    }
}
