/*
 * Carries one access point command over the event bus. The object is filled by the full
 * constructor, or by the no-argument constructor followed by init. toJson writes the four fields
 * under the shared keys, and init reads those keys back. Subclasses call super.init and
 * super.toJson first, then add their own keys.
 */
package de.eq3.cbcs.vertx.eventbus.dto.command;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;
import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

import io.vertx.core.json.JsonObject;

/**
 * A command for one access point, sent to the backend command queue.
 */
public class AccessPointCommandDTO extends AbstractDataTransferObject
{
    private String             accessPointId;
    private String             callerId;
    private int                requestId;
    private BackendCommandType commandType;

    /**
     * Used before init: the fields stay null, or 0 for the request id, until init runs.
     */
    public AccessPointCommandDTO()
    {
    }

    /**
     * @param accessPointId the access point id
     * @param callerId      the unique caller id
     * @param requestId     the unique request id
     * @param commandType   the command
     */
    public AccessPointCommandDTO(String accessPointId, String callerId, int requestId, BackendCommandType commandType)
    {
        this.accessPointId = accessPointId;
        this.callerId = callerId;
        this.requestId = requestId;
        this.commandType = commandType;
    }

    public String getAccessPointId()
    {
        return accessPointId;
    }

    public String getCallerId()
    {
        return callerId;
    }

    public int getRequestId()
    {
        return requestId;
    }

    public BackendCommandType getCommandType()
    {
        return commandType;
    }

    @Override
    public void init(JsonObject json)
    {
        super.init(json);
        accessPointId = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
        callerId = json.getString(CommonEventBusIdentifier.JSON_ELEMENT_CALLER_ID);
        // A document without a request id yields -1 rather than 0.
        requestId = json.getInteger(CommonEventBusIdentifier.JSON_ELEMENT_REQUEST_ID, -1);
        // valueOf needs the exact constant name that toJson writes. A missing key passes null and
        // makes it throw NullPointerException. An unknown name throws IllegalArgumentException.
        commandType = BackendCommandType.valueOf(json.getString(CommonEventBusIdentifier.JSON_ELEMENT_COMMAND_TYPE));
    }

    @Override
    public JsonObject toJson()
    {
        JsonObject jsonObject = super.toJson();
        jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, accessPointId);
        jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_CALLER_ID, callerId);
        jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_REQUEST_ID, requestId);
        // name() is called on commandType, so it must be set first, either by the full constructor
        // or by init.
        jsonObject.put(CommonEventBusIdentifier.JSON_ELEMENT_COMMAND_TYPE, commandType.name());
        return jsonObject;
    }
}
