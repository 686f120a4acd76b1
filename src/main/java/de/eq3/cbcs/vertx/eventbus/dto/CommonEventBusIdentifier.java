/*
 * JSON key names that several event bus data transfer objects write in toJson and read back in
 * init.
 */
package de.eq3.cbcs.vertx.eventbus.dto;

/**
 * The JSON keys that the event bus data transfer objects share.
 */
public interface CommonEventBusIdentifier
{
    public final static String JSON_ELEMENT_ACCESS_POINT_ID = "accesspoint.id";
    public final static String JSON_ELEMENT_DEVICE_ID = "device.id";
    public final static String JSON_ELEMENT_CHANNEL_INDEX = "channel.index";
    public final static String JSON_ELEMENT_CALLER_ID = "caller.id";
    public final static String JSON_ELEMENT_REQUEST_ID = "request.id";
    public final static String JSON_ELEMENT_NOTIFICATION_TYPE = "notification.type";
    /**
     * AccessPointCommandDTO stores the name() of its BackendCommandType under this key.
     */
    public final static String JSON_ELEMENT_COMMAND_TYPE = "command.type";
}
