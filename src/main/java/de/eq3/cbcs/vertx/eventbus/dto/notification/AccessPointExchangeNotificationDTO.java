package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * The outcome of exchanging an access point for a new one; the access point id names the old one.
 */
public class AccessPointExchangeNotificationDTO extends AccessPointNotificationDTO
{
    /**
     * Both init and toJson use this key. If it changes on one side, the new id no longer
     * round-trips.
     */
    private static final String JSON_ELEMENT_NEW_ACCESS_POINT_ID = "accesspoint.exchange.new.id";

    private String              newAccessPointId;

    public AccessPointExchangeNotificationDTO()
    {
    }

    /**
     * @param accessPointId    the access point id
     * @param callerId         the unique caller id
     * @param requestId        the unique request id
     * @param notificationType the type of notification
     * @param newAccessPointId the id of the new access point
     */
    public AccessPointExchangeNotificationDTO(String accessPointId, String callerId, int requestId, BackendNotificationType notificationType, String newAccessPointId)
    {
        super(accessPointId, callerId, requestId, notificationType);
        this.newAccessPointId = newAccessPointId;
    }

    public String getNewAccessPointId()
    {
        return newAccessPointId;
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
        // No default. Without the key the new id is null, and toJson then writes the key with a
        // null value.
        newAccessPointId = json.getString(JSON_ELEMENT_NEW_ACCESS_POINT_ID);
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
        jsonObject.put(JSON_ELEMENT_NEW_ACCESS_POINT_ID, newAccessPointId);
        return jsonObject;
    }
}
