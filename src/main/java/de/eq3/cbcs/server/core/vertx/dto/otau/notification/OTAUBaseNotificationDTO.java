/*
 * Holds the fields that firmware update notifications share (a type, an access point id and a
 * device id) and maps them to and from JSON. The shown subclasses add no fields and only fix the
 * type in their constructors, so reading any of them with this class yields all its data. The type
 * goes out by its enum name and comes back through OTAUNotificationType.getByName.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

/**
 * A notification of the firmware update subsystems ("firmware.live.update.notification") about the update of a
 * device through an access point; a receiver reads any of them with this class first to learn its type.
 */
public class OTAUBaseNotificationDTO extends AbstractDataTransferObject {

    /**
     * Starts as UNKNOWN so that toJson can call name() on an instance built with the no-argument
     * constructor.
     */
    private OTAUNotificationType notificationType = OTAUNotificationType.UNKNOWN;

    private String accessPointId;

    private String deviceId;

    public OTAUBaseNotificationDTO() {
    }

    public OTAUBaseNotificationDTO(OTAUNotificationType notificationType, String accessPointId, String deviceId) {
        this.notificationType = notificationType;
        this.accessPointId = accessPointId;
        this.deviceId = deviceId;
    }

    public OTAUNotificationType getNotificationType() {
        return notificationType;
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
        // getByName turns a missing or unrecognized name into UNKNOWN instead of throwing, so a
        // receiver gets an UNKNOWN notification rather than an exception.
        notificationType = OTAUNotificationType.getByName(json.getString(EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION));
        accessPointId = json.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
        deviceId = json.getString(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID);
    }

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = super.toJson();
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION, notificationType.name());
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, accessPointId);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID, deviceId);
        return jsonObject;
    }
}
