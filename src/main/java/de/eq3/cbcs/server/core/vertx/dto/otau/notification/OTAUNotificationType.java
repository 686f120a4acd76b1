package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

/**
 * The kinds of notifications of the firmware update subsystems. A type travels by its name; a name that is not known
 * here reads as {@link #UNKNOWN}.
 */
public enum OTAUNotificationType {
    /** the type could not be read */
    UNKNOWN,
    /** the transaction that prepares the update of a device has been worked off */
    FIRMWARE_UPDATE_TRANSACTION_PREPARING_UPDATE_DEVICE_EVENT,
    /** the transactions that were pending before the update of a device have been worked off */
    FIRMWARE_UPDATE_TRANSACTION_PENDING_UPDATE_DEVICE_EVENT;

    /**
     * @param name the name of a notification type, may be null
     * @return the notification type of that name, or {@link #UNKNOWN}
     */
    public static OTAUNotificationType getByName(String name) {
        // A null name equals no constant's name and ends at UNKNOWN. The text "UNKNOWN" also gives
        // UNKNOWN.
        for (OTAUNotificationType type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
