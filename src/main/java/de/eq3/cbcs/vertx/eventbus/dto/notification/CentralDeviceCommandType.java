package de.eq3.cbcs.vertx.eventbus.dto.notification;

/**
 * The commands a device sends to the central over a central link, as carried by a
 * {@link CentralDeviceCommandNotificationDTO} (its "subsystem.command" value). A value that is not known here reads
 * as {@link #UNKNOWN}.
 */
public enum CentralDeviceCommandType
{
    /** the value could not be read */
    UNKNOWN(-1),
    /** a short key press (PRESS_SHORT) */
    PRESS_SHORT(0),
    /** a long key press (PRESS_LONG) */
    PRESS_LONG(1);

    /**
     * The number is what identifies a command. getByValue maps it back, so two constants must not
     * share a value.
     */
    private final int value;

    private CentralDeviceCommandType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * @param value the value of a command, may be null
     * @return the command of that value, or {@link #UNKNOWN}
     */
    public static CentralDeviceCommandType getByValue(Integer value)
    {
        for (CentralDeviceCommandType type : values())
        {
            // A null value matches nothing and ends as UNKNOWN. A value of -1 matches UNKNOWN
            // itself.
            if (value != null && type.value == value.intValue())
            {
                return type;
            }
        }
        return UNKNOWN;
    }
}
