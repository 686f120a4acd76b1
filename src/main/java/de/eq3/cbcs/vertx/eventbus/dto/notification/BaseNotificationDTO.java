package de.eq3.cbcs.vertx.eventbus.dto.notification;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;
import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * The part every notification has: who asked (caller id, request id) and what kind of notification it is. A receiver
 * reads any notification with this class first to learn its type.
 */
public class BaseNotificationDTO extends AbstractDataTransferObject implements INotificationDTO
{
    private String                  callerId;
    private int                     requestId;
    /**
     * toJson calls name() on this field, so it must not be null when toJson runs. The default
     * keeps objects made by the no-arg constructor valid. The constructor and setter pass null
     * through.
     */
    private BackendNotificationType notificationType = BackendNotificationType.UNKNOWN;

    public BaseNotificationDTO()
    {
    }

    /**
     * @param callerId         the unique caller id
     * @param requestId        the unique request id
     * @param notificationType the type of notification
     */
    public BaseNotificationDTO(String callerId, int requestId, BackendNotificationType notificationType)
    {
        this.callerId = callerId;
        this.requestId = requestId;
        this.notificationType = notificationType;
    }

    @Override
    public String getCallerId()
    {
        return callerId;
    }

    /**
     * @param callerId the callerId to set
     */
    public void setCallerId(String callerId)
    {
        this.callerId = callerId;
    }

    @Override
    public int getRequestId()
    {
        return requestId;
    }

    /**
     * @param requestId the requestId to set
     */
    public void setRequestId(int requestId)
    {
        this.requestId = requestId;
    }

    @Override
    public BackendNotificationType getNotificationType()
    {
        return notificationType;
    }

    /**
     * @param notificationType the notificationType to set
     */
    public void setNotificationType(BackendNotificationType notificationType)
    {
        this.notificationType = notificationType;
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
        callerId = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_CALLER_ID);
        // A missing request id reads as -1.
        requestId = json.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_REQUEST_ID, -1);
        // An absent or unrecognised type becomes UNKNOWN instead of failing. A receiver can read
        // any notification this way first and branch on the type.
        notificationType = BackendNotificationType.getByName(json.getString(CommonEventBusIdentifier.JSON_ELEMENT_NOTIFICATION_TYPE));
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
        jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_CALLER_ID, callerId);
        jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_REQUEST_ID, requestId);
        // The type is written as its constant name, which is the form getByName reads back.
        jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_NOTIFICATION_TYPE, notificationType.name());
        return jsonObject;
    }
}
