package de.eq3.cbcs.devicemanagement;

/**
 * The inclusion (install) mode of an access point: whether new devices may join its network.
 */
public enum InclusionMode {
    /** no device may join */
    MODE_OFF,
    /** every device may join */
    MODE_ALL,
    /** only the devices of the inclusion white list may join */
    MODE_LIST
}
