package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

/**
 * Sent by a transaction when the access point has worked off the transaction that prepares the update of a device.
 */
public class OTAUTransactionPreparingUpdateDeviceEventDTO extends OTAUBaseNotificationDTO {

    /**
     * For reading from JSON: the type stays UNKNOWN until init reads it.
     */
    public OTAUTransactionPreparingUpdateDeviceEventDTO() {
    }

    /**
     * Fixes the type, so the written type always matches this class.
     */
    public OTAUTransactionPreparingUpdateDeviceEventDTO(String accessPointId, String deviceId) {
        super(OTAUNotificationType.FIRMWARE_UPDATE_TRANSACTION_PREPARING_UPDATE_DEVICE_EVENT, accessPointId, deviceId);
    }
}
