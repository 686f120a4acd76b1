package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * A notification about one device of an access point.
 */
public class DeviceNotificationDTO extends AccessPointNotificationDTO
{
    private String deviceId;

    public DeviceNotificationDTO()
    {
    }

    /**
     * @param accessPointId    the access point id
     * @param deviceId         the device id
     * @param callerId         the unique caller id
     * @param requestId        the unique request id
     * @param notificationType the type of notification
     */
    public DeviceNotificationDTO(String accessPointId, String deviceId, String callerId, int requestId, BackendNotificationType notificationType)
    {
        super(accessPointId, callerId, requestId, notificationType);
        this.deviceId = deviceId;
    }

    public String getDeviceId()
    {
        return deviceId;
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
        // Subclasses read their own fields after this. The device id is null when the key is
        // absent.
        deviceId = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID);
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
        // The same common device-id key is used by DeviceDTO and
        // AccessPointLiveUpdateNotificationDTO, so the id has one name across these documents.
        jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID, deviceId);
        return jsonObject;
    }
}
