package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Values of one channel of a device, by parameter name (e.g. received status data).
 */
public class DeviceChannelValuesNotificationDTO extends DeviceNotificationDTO
{
    private static final String JSON_ELEMENT_CHANNEL_VALUES = "channel.values";

    private int                 channelIndex;
    private Map<String, Object> values = new HashMap<String, Object>();

    public DeviceChannelValuesNotificationDTO()
    {
    }

    /**
     * @param accessPointId    the access point id
     * @param deviceId         the device id
     * @param channelIndex     the index of the channel
     * @param callerId         the unique caller id
     * @param requestId        the unique request id
     * @param notificationType the type of notification
     * @param values           the values by parameter name (JSON types only)
     */
    public DeviceChannelValuesNotificationDTO(String accessPointId, String deviceId, int channelIndex, String callerId, int requestId, BackendNotificationType notificationType, Map<String, Object> values)
    {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
        this.channelIndex = channelIndex;
        // The map is kept as given, not copied, so later changes by the caller show up here.
        // toJson fails if it is null.
        this.values = values;
    }

    public int getChannelIndex()
    {
        return channelIndex;
    }

    public Map<String, Object> getValues()
    {
        return values;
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
        // A missing channel index reads as 0, the same as a real channel 0.
        channelIndex = json.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_CHANNEL_INDEX, 0);
        // A missing values object gives an empty map, so values is never null after init.
        values = json.getJsonObject(JSON_ELEMENT_CHANNEL_VALUES, new JsonObject()).getMap();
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
        jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_CHANNEL_INDEX, channelIndex);
        // A copy of the top level of the map is wrapped. Adding or removing keys in the JSON does
        // not change this object's map, and the reverse holds too. The values must be types
        // JsonObject accepts.
        jsonObject.put(JSON_ELEMENT_CHANNEL_VALUES, new JsonObject(new HashMap<String, Object>(values)));
        return jsonObject;
    }
}
