/*
 * Wraps just an access point id for the event bus: toJson adds it to the base object under the
 * shared access point id key, and init reads it back from there.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

/**
 * Tells the transaction worker ("rf.out.hmip") to work on the transaction queue of one access point.
 */
public class StartWorkerDTO extends AbstractDataTransferObject {

    private String accessPointId;

    public StartWorkerDTO() {
    }

    public StartWorkerDTO(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // A missing key leaves accessPointId null; no check is made here.
        accessPointId = json.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
    }

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = super.toJson();
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, accessPointId);
        return jsonObject;
    }
}
