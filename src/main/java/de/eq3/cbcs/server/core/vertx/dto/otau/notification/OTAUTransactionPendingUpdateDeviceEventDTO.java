package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * Sent by a transaction when the access point has worked off the transactions that were pending before the update
 * of a device.
 */
public class OTAUTransactionPendingUpdateDeviceEventDTO extends OTAUBaseNotificationDTO {

    private String accessPointId;

    private String deviceId;

    public OTAUTransactionPendingUpdateDeviceEventDTO() {
    }

    public OTAUTransactionPendingUpdateDeviceEventDTO(String accessPointId, String deviceId) {
        super(OTAUNotificationType.FIRMWARE_UPDATE_TRANSACTION_PENDING_UPDATE_DEVICE_EVENT);
        this.accessPointId = accessPointId;
        this.deviceId = deviceId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        accessPointId = json.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
        deviceId = json.getString(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID);
    }

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = super.toJson();
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, accessPointId);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID, deviceId);
        return jsonObject;
    }
}
