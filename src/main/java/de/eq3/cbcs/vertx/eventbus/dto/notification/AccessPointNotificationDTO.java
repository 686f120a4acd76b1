package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * A notification about one access point (connected, disconnected, reset, a response to one of its transactions ...).
 */
public class AccessPointNotificationDTO extends BaseNotificationDTO
{
    private String accessPointId;

    public AccessPointNotificationDTO()
    {
    }

    /**
     * @param accessPointId    the access point id
     * @param callerId         the unique caller id
     * @param requestId        the unique request id
     * @param notificationType the type of notification
     */
    public AccessPointNotificationDTO(String accessPointId, String callerId, int requestId, BackendNotificationType notificationType)
    {
        super(callerId, requestId, notificationType);
        this.accessPointId = accessPointId;
    }

    public String getAccessPointId()
    {
        return accessPointId;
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
        // Subclasses call super.init first, so the access point id is read before their own
        // fields. It is null when the key is absent.
        accessPointId = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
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
        // Subclasses add their keys to the object returned here, so every level shares one flat
        // JSON object. A subclass key equal to a base key would overwrite it.
        jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, accessPointId);
        return jsonObject;
    }
}
