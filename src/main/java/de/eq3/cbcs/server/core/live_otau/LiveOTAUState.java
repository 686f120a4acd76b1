package de.eq3.cbcs.server.core.live_otau;

/**
 * The state of a live firmware update as the backends see it (LIVE_UPDATE_STATE_CHANGED notifications).
 */
public enum LiveOTAUState {
    /** no live update running */
    INACTIVE,
    /** the transactions of the device are being finished before the update */
    PREPARING,
    /** the device waits for a key press to start the update */
    READY_FOR_UPDATE,
    /** the device was told to reboot into its boot loader */
    REBOOT_PRE,
    /** the firmware image is being transferred */
    DATA_TRANSFER,
    /** the image is transferred, the device reboots into the new firmware */
    REBOOT_POST
}
