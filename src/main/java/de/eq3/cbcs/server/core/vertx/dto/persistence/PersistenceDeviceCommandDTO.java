/*
 * Pairs a persistence command type with a device id as flat JSON, like the access point command
 * but under the device id key. The type goes out by its enum name and comes back through valueOf.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

/**
 * A command of the persistence service for one device.
 */
public class PersistenceDeviceCommandDTO extends AbstractDataTransferObject {

    private PersistenceCommandType commandType;

    private String deviceId;

    public PersistenceDeviceCommandDTO() {
    }

    public PersistenceDeviceCommandDTO(PersistenceCommandType commandType, String deviceId) {
        this.commandType = commandType;
        this.deviceId = deviceId;
    }

    public PersistenceCommandType getCommandType() {
        return commandType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // A missing or unknown command name makes valueOf throw, so init stops before deviceId is
        // read.
        commandType = PersistenceCommandType.valueOf(json.getString(EventBusObjectIdentifier.JSON_ELEMENT_PERSISTENCE_COMMAND));
        deviceId = json.getString(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID);
    }

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = super.toJson();
        // commandType must be set, by the constructor or by init; a missing deviceId is written as
        // a null value.
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_PERSISTENCE_COMMAND, commandType.name());
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID, deviceId);
        return jsonObject;
    }
}
