package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

public class DeviceRawApplicationFrameNotificationDTO extends DeviceNotificationDTO
{
    private static final byte[] EMPTY_DATA = new byte[0];

    private byte[]              applicationFramePayloadRaw;

    public DeviceRawApplicationFrameNotificationDTO()
    {
        super();
    }

    /**
     * @param accessPointId               the access point id
     * @param deviceId                    the device id
     * @param backendNotificationType     the notification type
     */
    public DeviceRawApplicationFrameNotificationDTO(String accessPointId, String deviceId, BackendNotificationType backendNotificationType)
    {
        // The caller id is fixed to "event" and the request id to -1.
        super(accessPointId, deviceId, "event", -1, backendNotificationType);
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public byte[] getApplicationFramePayloadRaw()
    {
        return applicationFramePayloadRaw;
    }

    /**
     * @param applicationFramePayloadRaw the applicationFramePayloadRaw to set
     */
    public void setApplicationFramePayloadRaw(byte[] applicationFramePayloadRaw)
    {
        this.applicationFramePayloadRaw = applicationFramePayloadRaw;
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
        // A missing payload key yields the shared zero-length array instead of null.
        applicationFramePayloadRaw = json.getBinary("application.frame.raw.payload", EMPTY_DATA);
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
        // Uses the same key as init. JsonObject encodes a byte array as Base64 text when
        // serialized.
        jsonObject.put("application.frame.raw.payload", applicationFramePayloadRaw);
        return jsonObject;
    }
}
