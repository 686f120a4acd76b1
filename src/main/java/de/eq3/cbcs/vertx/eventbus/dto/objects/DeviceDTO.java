package de.eq3.cbcs.vertx.eventbus.dto.objects;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;
import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * A device as it is named in notifications (e.g. the devices of an access point that were included).
 */
public class DeviceDTO extends AbstractDataTransferObject
{
    private String deviceId;

    /**
     * The no-arg constructor leaves the id null until init fills it.
     */
    public DeviceDTO()
    {
    }

    /**
     * @param deviceId the device id
     */
    public DeviceDTO(String deviceId)
    {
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
        // The common device-id key is shared with the notifications. The id is null when the key
        // is absent.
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
        jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID, deviceId);
        return jsonObject;
    }
}
