package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

public class DeviceUpdateStateNotificationDTO extends DeviceNotificationDTO
{
    /**
     * The update state of the device, as opposed to the progress of a running update, which is
     * held in liveUpdateState.
     */
    private String updateState;
    private String liveUpdateState;

    /**
     * Leaves every field unset. Callers fill the object through init or the setters.
     */
    public DeviceUpdateStateNotificationDTO()
    {
    }

    /**
     * @param accessPointId           the access point id
     * @param deviceId                the device id
     * @param callerId                the unique caller id
     * @param requestId               the unique request id
     * @param notificationType        the type of notification
     * @param updateState             the actual update state of the device
     * @param liveUpdateState         the current state of the update operation
     */
    public DeviceUpdateStateNotificationDTO(String accessPointId, String deviceId, String callerId, int requestId, BackendNotificationType notificationType, String updateState, String liveUpdateState)
    {
        super(accessPointId, deviceId, callerId, requestId, notificationType);
        this.updateState = updateState;
        this.liveUpdateState = liveUpdateState;
    }

    public String getUpdateState()
    {
        return updateState;
    }

    /**
     * @param updateState the updateState to set
     */
    public void setUpdateState(String updateState)
    {
        this.updateState = updateState;
    }

    /**
     * Get the actual live update state information.
     *
     * @return the liveUpdateState
     */
    public String getLiveUpdateState()
    {
        return liveUpdateState;
    }

    /**
     * Set the actual live update state information.
     *
     * @param liveUpdateState the liveUpdateState to set
     */
    public void setLiveUpdateState(String liveUpdateState)
    {
        this.liveUpdateState = liveUpdateState;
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
        // getString returns null for a missing key, so either state may be null after init. toJson
        // then writes that null back under the same key.
        updateState = json.getString("device.updatestate");
        liveUpdateState = json.getString("device.liveupdatestate");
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
        // These keys must stay identical to those read in init so that a serialized object
        // restores both states.
        jsonObject.put("device.updatestate", updateState);
        jsonObject.put("device.liveupdatestate", liveUpdateState);
        return jsonObject;
    }
}
