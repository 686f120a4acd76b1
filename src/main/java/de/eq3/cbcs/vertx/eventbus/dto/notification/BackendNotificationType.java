package de.eq3.cbcs.vertx.eventbus.dto.notification;

/**
 * The kinds of notifications published on "backend.notification.hmip". A notification type travels by its name; a
 * name that is not known here reads as {@link #UNKNOWN}.
 */
public enum BackendNotificationType
{
    /** the type could not be read */
    UNKNOWN,
    /** a request was answered negatively, e.g. declined during a live update */
    RESPONSE_NAK,
    /** a request timed out */
    TIMEOUT,
    /** status data of a device channel were received */
    RECEIVED_STATUS_DATA,
    /** a device sent a command to the central */
    CENTRAL_DEVICE_COMMAND,
    /** a device was included */
    DEVICE_INCLUDED,
    /** a known device was included again */
    DEVICE_REINCLUDED,
    /** the pending configuration of a device changed */
    DEVICE_CONFIGURATION_PENDING_CHANGED,
    /** the firmware update state of a device changed */
    DEVICE_UPDATE_STATE_CHANGED,
    /** a device reported the result of its (OEM) test */
    REPORT_DEVICE_TEST_RESULT,
    /** the state of a live firmware update changed */
    LIVE_UPDATE_STATE_CHANGED,
    /** an access point connected */
    ACCESS_POINT_CONNECTED,
    /** an access point disconnected */
    ACCESS_POINT_DISCONNECTED,
    /** an access point connected for the first time after a reset */
    ACCESS_POINT_RESET,
    /** the key of an access point was pressed */
    ACCESS_POINT_KEYPRESS,
    /** an access point sent its firmware information */
    ACCESS_POINT_FIRMWARE_INFORMATION,
    /** the duty cycle of an access point */
    DUTY_CYCLE_EVENT,
    /** the carrier sense level of an access point */
    CARRIER_SENSE_EVENT,
    /** the exchange of an access point succeeded */
    RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL,
    /** the exchange of an access point was rejected */
    RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED;

    /**
     * @param name the name of a notification type, may be null
     * @return the notification type of that name, or {@link #UNKNOWN}
     */
    public static BackendNotificationType getByName(String name)
    {
        // Matching is exact and case-sensitive against the constant names, so "timeout" reads as
        // UNKNOWN. Renaming a constant breaks documents that carry the old name.
        for (BackendNotificationType type : values())
        {
            // A null name equals no constant name, so null falls through to UNKNOWN without an
            // exception.
            if (type.name().equals(name))
            {
                return type;
            }
        }
        // An unknown or absent name is not an error. The caller gets UNKNOWN and must handle it.
        return UNKNOWN;
    }
}
