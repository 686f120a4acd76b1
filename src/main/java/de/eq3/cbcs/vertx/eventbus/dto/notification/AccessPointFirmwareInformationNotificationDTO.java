package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * The firmware information an access point sent: whether a new firmware is available and the version of the
 * firmware pack.
 */
public class AccessPointFirmwareInformationNotificationDTO extends AccessPointNotificationDTO
{
    /**
     * These keys are shared by init and toJson. Renaming one breaks reading documents written with
     * the old name.
     */
    private static final String JSON_ELEMENT_NEW_VERSION_AVAILABLE = "accesspoint.firmware.new.version.available";
    private static final String JSON_ELEMENT_PACK_VERSION          = "accesspoint.firmware.pack.version";

    private boolean             newVersionAvailable;
    private int                 packVersion;

    public AccessPointFirmwareInformationNotificationDTO()
    {
    }

    /**
     * @param accessPointId       the access point id
     * @param callerId            the unique caller id
     * @param requestId           the unique request id
     * @param notificationType    the type of notification
     * @param newVersionAvailable whether a new firmware is available
     * @param packVersion         the version of the firmware pack
     */
    public AccessPointFirmwareInformationNotificationDTO(String accessPointId, String callerId, int requestId, BackendNotificationType notificationType, boolean newVersionAvailable, int packVersion)
    {
        super(accessPointId, callerId, requestId, notificationType);
        this.newVersionAvailable = newVersionAvailable;
        this.packVersion = packVersion;
    }

    public boolean isNewVersionAvailable()
    {
        return newVersionAvailable;
    }

    public int getPackVersion()
    {
        return packVersion;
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
        // A missing flag reads as false, meaning no new firmware, the same as an explicit false.
        newVersionAvailable = json.getBoolean(JSON_ELEMENT_NEW_VERSION_AVAILABLE, false);
        // A missing pack version reads as 0, so it cannot be told apart from a real version 0.
        packVersion = json.getInteger(JSON_ELEMENT_PACK_VERSION, 0);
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
        jsonObject.put(JSON_ELEMENT_NEW_VERSION_AVAILABLE, newVersionAvailable);
        jsonObject.put(JSON_ELEMENT_PACK_VERSION, packVersion);
        return jsonObject;
    }
}
