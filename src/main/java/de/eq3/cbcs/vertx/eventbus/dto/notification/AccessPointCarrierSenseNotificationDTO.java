package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * The carrier sense level of an access point, in percent.
 */
public class AccessPointCarrierSenseNotificationDTO extends AccessPointNotificationDTO
{
    private static final String JSON_ELEMENT_CARRIER_SENSE = "accesspoint.carriersense";

    private float               carrierSense;

    /**
     * For reading: carrierSense stays 0 until init fills it.
     */
    public AccessPointCarrierSenseNotificationDTO()
    {
    }

    /**
     * @param accessPointId    the access point id
     * @param callerId         the unique caller id
     * @param requestId        the unique request id
     * @param notificationType the type of notification
     * @param carrierSense     the carrier sense level in percent
     */
    public AccessPointCarrierSenseNotificationDTO(String accessPointId, String callerId, int requestId, BackendNotificationType notificationType, float carrierSense)
    {
        super(accessPointId, callerId, requestId, notificationType);
        this.carrierSense = carrierSense;
    }

    public float getCarrierSense()
    {
        return carrierSense;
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
        // A missing value reads as 0, the same as a measured level of 0 percent.
        carrierSense = json.getFloat(JSON_ELEMENT_CARRIER_SENSE, 0f);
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
        // Written as a float; init reads any JSON number back as a float.
        jsonObject.put(JSON_ELEMENT_CARRIER_SENSE, carrierSense);
        return jsonObject;
    }
}
