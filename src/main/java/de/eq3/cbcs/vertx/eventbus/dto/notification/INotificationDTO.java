package de.eq3.cbcs.vertx.eventbus.dto.notification;

import io.vertx.core.json.JsonObject;

/**
 * A notification for the backends, published on "backend.notification.hmip".
 */
public interface INotificationDTO
{
    BackendNotificationType getNotificationType();

    String getCallerId();

    int getRequestId();

    /**
     * init is meant to read back the document that toJson writes.
     */
    void init(JsonObject json);

    JsonObject toJson();
}
