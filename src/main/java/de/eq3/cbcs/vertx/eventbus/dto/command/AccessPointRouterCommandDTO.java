package de.eq3.cbcs.vertx.eventbus.dto.command;

import io.vertx.core.json.JsonObject;

/**
 * Asks the primary access point to take a LAN router access point into its network
 * ({@link BackendCommandType#ACCESS_POINT_ROUTER_INIT}).
 */
public class AccessPointRouterCommandDTO extends AccessPointCommandDTO
{
    /**
     * Only this class writes and reads this key; a plain AccessPointCommandDTO reading the
     * document ignores it.
     */
    private static final String JSON_ELEMENT_ROUTER_ACCESS_POINT_ID = "router.accesspoint.id";

    private String              routerAccessPointId;

    public AccessPointRouterCommandDTO()
    {
    }

    /**
     * @param accessPointId       the id of the primary access point
     * @param callerId            the unique caller id
     * @param requestId           the unique request id
     * @param routerAccessPointId the id of the router access point
     */
    public AccessPointRouterCommandDTO(String accessPointId, String callerId, int requestId, String routerAccessPointId)
    {
        // The type is fixed here, but init takes whatever type the document carries.
        super(accessPointId, callerId, requestId, BackendCommandType.ACCESS_POINT_ROUTER_INIT);
        this.routerAccessPointId = routerAccessPointId;
    }

    public String getRouterAccessPointId()
    {
        return routerAccessPointId;
    }

    @Override
    public void init(JsonObject json)
    {
        super.init(json);
        // A missing key leaves the router id null.
        routerAccessPointId = json.getString(JSON_ELEMENT_ROUTER_ACCESS_POINT_ID);
    }

    @Override
    public JsonObject toJson()
    {
        JsonObject jsonObject = super.toJson();
        jsonObject.put(JSON_ELEMENT_ROUTER_ACCESS_POINT_ID, routerAccessPointId);
        return jsonObject;
    }
}
