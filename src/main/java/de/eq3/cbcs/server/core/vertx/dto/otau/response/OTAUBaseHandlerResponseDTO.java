/*
 * Carries a handler id and a response code as flat JSON, both under keys defined in this class;
 * the code travels by its enum name.
 */
package de.eq3.cbcs.server.core.vertx.dto.otau.response;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

/**
 * The report of a firmware update handler about its task ("firmware.live.update.handler.response").
 */
public class OTAUBaseHandlerResponseDTO extends AbstractDataTransferObject {

    private static final String JSON_ELEMENT_HANDLER_ID = "firmwareupdate.handler.id";
    private static final String JSON_ELEMENT_HANDLER_RESPONSE_CODE = "firmwareupdate.handler.response.code";

    private String handlerId;

    private OTAUHandlerResponseCode responseCode;

    public OTAUBaseHandlerResponseDTO() {
    }

    public OTAUBaseHandlerResponseDTO(String handlerId, OTAUHandlerResponseCode responseCode) {
        this.handlerId = handlerId;
        this.responseCode = responseCode;
    }

    public String getHandlerId() {
        return handlerId;
    }

    public OTAUHandlerResponseCode getResponseCode() {
        return responseCode;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        handlerId = json.getString(JSON_ELEMENT_HANDLER_ID);
        // valueOf is strict: a missing code throws NullPointerException and an unknown name throws
        // IllegalArgumentException, so init fails rather than falling back to a default.
        responseCode = OTAUHandlerResponseCode.valueOf(json.getString(JSON_ELEMENT_HANDLER_RESPONSE_CODE));
    }

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = super.toJson();
        jsonObject.put(JSON_ELEMENT_HANDLER_ID, handlerId);
        // Needs responseCode to be set by the constructor or by init; on an instance from the
        // no-argument constructor, name() throws NullPointerException.
        jsonObject.put(JSON_ELEMENT_HANDLER_RESPONSE_CODE, responseCode.name());
        return jsonObject;
    }
}
