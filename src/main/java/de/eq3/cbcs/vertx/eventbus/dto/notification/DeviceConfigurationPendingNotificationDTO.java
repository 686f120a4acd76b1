package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * Tells whether configuration transmissions to a device are pending.
 */
public class DeviceConfigurationPendingNotificationDTO extends DeviceNotificationDTO
{
    /**
     * Both init and toJson use this key.
     */
    private static final String JSON_ELEMENT_CONFIGURATION_PENDING = "device.configuration.pending";

    private boolean             configurationPending;

    public DeviceConfigurationPendingNotificationDTO()
    {
    }

    /**
     * @param accessPointId        the access point id
     * @param deviceId             the device id
     * @param callerId             the unique caller id
     * @param requestId            the unique request id
     * @param notificationType     the type of notification
     * @param configurationPending whether configuration transmissions are pending
     */
    public DeviceConfigurationPendingNotificationDTO(String accessPointId, String deviceId, String callerId, int requestId, BackendNotificationType notificationType, boolean configurationPending)
    {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
        this.configurationPending = configurationPending;
    }

    public boolean isConfigurationPending()
    {
        return configurationPending;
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
        // A missing flag reads as false, meaning nothing is pending, the same as an explicit
        // false.
        configurationPending = json.getBoolean(JSON_ELEMENT_CONFIGURATION_PENDING, false);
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
        jsonObject.put(JSON_ELEMENT_CONFIGURATION_PENDING, configurationPending);
        return jsonObject;
    }
}
