package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * Exchanges an access point for a new one ({@link BackendCommandType#ACCESS_POINT_EXCHANGE}); the access point id
 * names the old one.
 */
public class AccessPointExchangeCommandDTO extends AccessPointCommandDTO
{
    /**
     * Only this class writes and reads this key; a plain AccessPointCommandDTO reading the
     * document ignores it.
     */
    private static final String JSON_ELEMENT_NEW_ACCESS_POINT_ID = "accesspoint.exchange.new.id";

    private String              newAccessPointId;

    public AccessPointExchangeCommandDTO()
    {
    }

    /**
     * @param accessPointId    the id of the old access point
     * @param callerId         the unique caller id
     * @param requestId        the unique request id
     * @param newAccessPointId the id of the new access point
     */
    public AccessPointExchangeCommandDTO(String accessPointId, String callerId, int requestId, String newAccessPointId)
    {
        // The type is fixed here, but init takes whatever type the document carries.
        super(accessPointId, callerId, requestId, BackendCommandType.ACCESS_POINT_EXCHANGE);
        this.newAccessPointId = newAccessPointId;
    }

    public String getNewAccessPointId()
    {
        return newAccessPointId;
    }

    @Override
    public void init(JsonObject json)
    {
        super.init(json);
        // A missing key leaves the new id null.
        newAccessPointId = json.getString(JSON_ELEMENT_NEW_ACCESS_POINT_ID);
    }

    @Override
    public JsonObject toJson()
    {
        JsonObject jsonObject = super.toJson();
        jsonObject.put(JSON_ELEMENT_NEW_ACCESS_POINT_ID, newAccessPointId);
        return jsonObject;
    }
}
