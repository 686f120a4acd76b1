package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * The state and progress of a live firmware update that an access point performs for one of its devices.
 */
public class AccessPointLiveUpdateNotificationDTO extends AccessPointNotificationDTO
{
    /**
     * The live update keys start with "liveupdate." and not with "accesspoint.". Readers depend on
     * these exact names.
     */
    private static final String JSON_ELEMENT_LIVE_UPDATE_STATE    = "liveupdate.state";
    private static final String JSON_ELEMENT_LIVE_UPDATE_PROGRESS = "liveupdate.progress";

    private String              liveUpdateState;
    private double              progress;
    private String              deviceId;

    public AccessPointLiveUpdateNotificationDTO()
    {
    }

    /**
     * @param accessPointId    the access point id
     * @param callerId         the unique caller id
     * @param requestId        the unique request id
     * @param notificationType the type of notification
     * @param liveUpdateState  the name of the live update state
     * @param progress         the progress of the update
     * @param deviceId         the id of the device that is updated
     */
    public AccessPointLiveUpdateNotificationDTO(String accessPointId, String callerId, int requestId, BackendNotificationType notificationType, String liveUpdateState, double progress, String deviceId)
    {
        super(accessPointId, callerId, requestId, notificationType);
        this.liveUpdateState = liveUpdateState;
        this.progress = progress;
        this.deviceId = deviceId;
    }

    public String getLiveUpdateState()
    {
        return liveUpdateState;
    }

    public double getProgress()
    {
        return progress;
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
        // The state stays a plain name and is not checked against any set of states. It is null
        // when absent.
        liveUpdateState = json.getString(JSON_ELEMENT_LIVE_UPDATE_STATE);
        // A missing progress reads as 0.0. No range is enforced on the value read or given to the
        // constructor.
        progress = json.getDouble(JSON_ELEMENT_LIVE_UPDATE_PROGRESS, 0.0);
        // The device id uses the common device-id key, the same as DeviceNotificationDTO, although
        // this class derives from AccessPointNotificationDTO.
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
        jsonObject.put(JSON_ELEMENT_LIVE_UPDATE_STATE, liveUpdateState);
        jsonObject.put(JSON_ELEMENT_LIVE_UPDATE_PROGRESS, progress);
        jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_DEVICE_ID, deviceId);
        return jsonObject;
    }
}
