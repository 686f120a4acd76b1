package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;

/**
 * What is known for the inclusion of one device (an entry of the inclusion white list of an access point): its id
 * (SGTIN) and the key it joins with. Without a given key the device joins with its default key.
 */
public class InclusionMetadata {

    private final String deviceID;
    private final InclusionKeyMode keyMode;
    /**
     * The caller's array is kept and returned as it is, so later changes to it show here.
     */
    private final byte[] inclusionKey;

    public InclusionMetadata(String deviceID) {
        this(deviceID, InclusionKeyMode.VIA_DEFAULT_KEY, null);
    }

    /**
     * keyMode and inclusionKey are not checked against each other; a null key is accepted with any
     * mode.
     */
    public InclusionMetadata(String deviceID, InclusionKeyMode keyMode, byte[] inclusionKey) {
        this.deviceID = deviceID;
        this.keyMode = keyMode;
        this.inclusionKey = inclusionKey;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public InclusionKeyMode getKeyMode() {
        return keyMode;
    }

    /** the key to include the device with, null if none was given */
    public byte[] getInclusionKey() {
        return inclusionKey;
    }
}
