/*
 * Adds network key exchange data to an access point command by nesting the JSON of an
 * AccessPointNetworkKeyExchangeDTO as a sub-object, next to the flat command type and access point
 * id.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import io.vertx.core.json.JsonObject;

/**
 * A command of the persistence service for one access point that carries its network key exchange data.
 */
public class PersistenceAccessPointNetworkKeyExchangeCommandDTO extends PersistenceAccessPointCommandDTO {

    private static final String JSON_ELEMENT_NETWORK_KEY_EXCHANGE = "networkkey.exchange";

    private AccessPointNetworkKeyExchangeDTO networkKeyExchange;

    public PersistenceAccessPointNetworkKeyExchangeCommandDTO() {
    }

    public PersistenceAccessPointNetworkKeyExchangeCommandDTO(PersistenceCommandType commandType, String accessPointId, AccessPointNetworkKeyExchangeDTO networkKeyExchange) {
        super(commandType, accessPointId);
        this.networkKeyExchange = networkKeyExchange;
    }

    public AccessPointNetworkKeyExchangeDTO getNetworkKeyExchange() {
        return networkKeyExchange;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // A fresh nested DTO is built and filled from the sub-object, so its five keys are looked
        // up inside that sub-object, not in the outer JSON.
        networkKeyExchange = new AccessPointNetworkKeyExchangeDTO();
        networkKeyExchange.init(json.getJsonObject(JSON_ELEMENT_NETWORK_KEY_EXCHANGE));
    }

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = super.toJson();
        // Throws NullPointerException when networkKeyExchange was never set.
        jsonObject.put(JSON_ELEMENT_NETWORK_KEY_EXCHANGE, networkKeyExchange.toJson());
        return jsonObject;
    }
}
