/*
 * Pairs a persistence command type with an access point id as flat JSON. It is also the base of
 * PersistenceAccessPointNetworkKeyExchangeCommandDTO, whose init and toJson run these first.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

/**
 * A command of the persistence service for one access point.
 */
public class PersistenceAccessPointCommandDTO extends AbstractDataTransferObject {

    private PersistenceCommandType commandType;

    private String accessPointId;

    public PersistenceAccessPointCommandDTO() {
    }

    public PersistenceAccessPointCommandDTO(PersistenceCommandType commandType, String accessPointId) {
        this.commandType = commandType;
        this.accessPointId = accessPointId;
    }

    public PersistenceCommandType getCommandType() {
        return commandType;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // valueOf accepts only an exact PersistenceCommandType name. A missing command throws
        // NullPointerException and an unknown one throws IllegalArgumentException, both before
        // accessPointId is read.
        commandType = PersistenceCommandType.valueOf(json.getString(EventBusObjectIdentifier.JSON_ELEMENT_PERSISTENCE_COMMAND));
        accessPointId = json.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
    }

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = super.toJson();
        // commandType must be set; it travels as its enum name, e.g.
        // "PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA".
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_PERSISTENCE_COMMAND, commandType.name());
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, accessPointId);
        return jsonObject;
    }
}
