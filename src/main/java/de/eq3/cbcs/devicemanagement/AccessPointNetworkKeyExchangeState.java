package de.eq3.cbcs.devicemanagement;

/**
 * State of the network key hand-over of an access point (stored by name).
 * A new access point needs a backup of the network key; once backed up, a coprocessor reset or an access point
 * exchange makes a restore of the key necessary.
 */
public enum AccessPointNetworkKeyExchangeState {
    /**
     * Stored by name, so renaming a constant breaks values already stored.
     */
    BACKUP_NEEDED,
    BACKUP_DONE,
    RESTORE_NEEDED
}
