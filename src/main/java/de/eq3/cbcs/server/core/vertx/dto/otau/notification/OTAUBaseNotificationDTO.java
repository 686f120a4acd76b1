package de.eq3.cbcs.server.core.vertx.dto.otau.notification;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

/**
 * A notification of the firmware update subsystems ("firmware.live.update.notification"); a receiver reads any of
 * them with this class first to learn its type.
 */
public class OTAUBaseNotificationDTO extends AbstractDataTransferObject {

    private OTAUNotificationType notificationType = OTAUNotificationType.UNKNOWN;

    public OTAUBaseNotificationDTO() {
    }

    public OTAUBaseNotificationDTO(OTAUNotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public OTAUNotificationType getNotificationType() {
        return notificationType;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        notificationType = OTAUNotificationType.getByName(json.getString(EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION));
    }

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = super.toJson();
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION, notificationType.name());
        return jsonObject;
    }
}
