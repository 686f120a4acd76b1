package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * A key press on an access point; the key press byte is the first byte of the access point's key press frame.
 */
public class AccessPointKeyPressNotificationDTO extends AccessPointNotificationDTO
{
    /**
     * Both init and toJson use this key for the single key press byte.
     */
    private static final String JSON_ELEMENT_KEY_PRESS = "accesspoint.keypress";

    private byte                keyPress;

    public AccessPointKeyPressNotificationDTO()
    {
    }

    /**
     * @param accessPointId    the access point id
     * @param callerId         the unique caller id
     * @param requestId        the unique request id
     * @param notificationType the type of notification
     * @param keyPress         the key press byte
     */
    public AccessPointKeyPressNotificationDTO(String accessPointId, String callerId, int requestId, BackendNotificationType notificationType, byte keyPress)
    {
        super(accessPointId, callerId, requestId, notificationType);
        this.keyPress = keyPress;
    }

    public byte getKeyPress()
    {
        return keyPress;
    }

    /**
     * Initializes this object.
     *
     * @param json initialization data (e.g. an external JSON document)
     */
    @Override
    public void init(JsonObject json)
    {
        super.init(json);
        // The int is narrowed to its low 8 bits. For example, 200 becomes -56 and 300 becomes 44.
        // A missing key gives 0.
        keyPress = json.getInteger(JSON_ELEMENT_KEY_PRESS, 0).byteValue();
    }

    /**
     * Defines an (external) JSON document for this object.
     *
     * @return a {@link JsonObject}
     */
    @Override
    public JsonObject toJson()
    {
        JsonObject jsonObject = super.toJson();
        // The byte goes out as a signed number: a key press read in as 200 is written as -56. init
        // reads that back as the same byte.
        jsonObject.put(JSON_ELEMENT_KEY_PRESS, keyPress);
        return jsonObject;
    }
}
