package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

/**
 * Sent by a transaction when the access point has worked off the transactions that were pending before the update
 * of a device.
 */
public class OTAUTransactionPendingUpdateDeviceEventDTO extends OTAUBaseNotificationDTO {

    /**
     * For reading from JSON: the type stays UNKNOWN until init reads it.
     */
    public OTAUTransactionPendingUpdateDeviceEventDTO() {
    }

    /**
     * Fixes the type, so the type written to JSON always matches this class.
     */
    public OTAUTransactionPendingUpdateDeviceEventDTO(String accessPointId, String deviceId) {
        super(OTAUNotificationType.FIRMWARE_UPDATE_TRANSACTION_PENDING_UPDATE_DEVICE_EVENT, accessPointId, deviceId);
    }
}
