package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;

import io.vertx.core.json.JsonObject;

/**
 * What a {@link KeyServerOperation} hands to its observer: the reply of the key server (empty when the
 * key server could not be asked or refused) and the inclusion request it answers.
 */
public class KeyServerReplyAndInclusionDataContainer {

    /**
     * Keeps both references as given, with no checks or copies, so either one may be null.
     */
    private final JsonObject keyServerReply;
    private final InclusionKeyServerRequestDTO inclusionRequest;

    public KeyServerReplyAndInclusionDataContainer(JsonObject keyServerReply, InclusionKeyServerRequestDTO inclusionRequest) {
        this.keyServerReply = keyServerReply;
        this.inclusionRequest = inclusionRequest;
    }

    public JsonObject getKeyServerReply() {
        return keyServerReply;
    }

    public InclusionKeyServerRequestDTO getInclusionRequest() {
        return inclusionRequest;
    }
}
