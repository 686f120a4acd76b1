/*
 * Extends the inclusion base DTO with the outcome: an encrypted network key, a nonce, a
 * local-key-mode flag and an accepted flag. The two request-based constructors choose the outcome.
 * One builds a refusal with accepted false and no key material; the other builds an acceptance
 * carrying the supplied key data. Both copy the request's shared fields, and init and toJson add
 * the four extra keys after the parent's.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import io.vertx.core.json.JsonObject;

public class InclusionKeyServerResponseDTO extends InclusionKeyServerBaseDTO {

    private byte[] joiningDeviceEncryptedNetworkKey;

    private byte[] keyServerNonce;

    private boolean localKeyMode = false;

    private boolean accepted = false;

    public InclusionKeyServerResponseDTO() {
    }

    /**
     * Refusal: passes a new four-byte array as networkKeyMic, and leaves the encrypted key and
     * nonce null and local key mode false.
     */
    public InclusionKeyServerResponseDTO(InclusionKeyServerRequestDTO requestDTO) {
        super(requestDTO.getAccessPointId(), requestDTO.getJoiningDeviceSgtin(), new byte[4], requestDTO.getOneTimeKeyMic(), requestDTO.getOneTimeKey(), requestDTO.getJoiningDeviceAddress(), requestDTO.getJoiningDeviceNewAddress(), requestDTO.getOperationMode(), requestDTO.getManufacturerFirmwareVersion());
        this.accepted = false;
        // The base constructor has no router-address parameter, so without this call the response
        // would lose the request's router address and toJson would omit its key.
        this.setJoiningDeviceRouterAddress(requestDTO.getJoiningDeviceRouterAddress());
    }

    /**
     * Acceptance: this is the only constructor that sets accepted to true, and it takes the MIC
     * from the caller rather than from the request.
     */
    public InclusionKeyServerResponseDTO(InclusionKeyServerRequestDTO requestDTO, byte[] joiningDeviceEncryptedNetworkKey, byte[] networkKeyMic, byte[] keyServerNonce, boolean localKeyMode) {
        super(requestDTO.getAccessPointId(), requestDTO.getJoiningDeviceSgtin(), networkKeyMic, requestDTO.getOneTimeKeyMic(), requestDTO.getOneTimeKey(), requestDTO.getJoiningDeviceAddress(), requestDTO.getJoiningDeviceNewAddress(), requestDTO.getOperationMode(), requestDTO.getManufacturerFirmwareVersion());
        this.joiningDeviceEncryptedNetworkKey = joiningDeviceEncryptedNetworkKey;
        this.keyServerNonce = keyServerNonce;
        this.localKeyMode = localKeyMode;
        this.accepted = true;
        this.setJoiningDeviceRouterAddress(requestDTO.getJoiningDeviceRouterAddress());
    }

    public byte[] getJoiningDeviceEncryptedNetworkKey() {
        return joiningDeviceEncryptedNetworkKey;
    }

    public void setJoiningDeviceEncryptedNetworkKey(byte[] joiningDeviceEncryptedNetworkKey) {
        this.joiningDeviceEncryptedNetworkKey = joiningDeviceEncryptedNetworkKey;
    }

    public byte[] getKeyServerNonce() {
        return keyServerNonce;
    }

    public void setKeyServerNonce(byte[] keyServerNonce) {
        this.keyServerNonce = keyServerNonce;
    }

    public boolean isLocalKeyMode() {
        return localKeyMode;
    }

    public void setLocalKeyMode(boolean localKeyMode) {
        this.localKeyMode = localKeyMode;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);

        // Missing keys give null for the two arrays and false for both flags, so a body without
        // JSON_ELEMENT_INCLUSION_ACCEPTED reads as not accepted.
        joiningDeviceEncryptedNetworkKey = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_JD);
        keyServerNonce = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_KS);
        localKeyMode = json.getBoolean(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_KEY_MODE_LOCAL,false);
        accepted = json.getBoolean(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ACCEPTED,false);

    }

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = super.toJson();

        // All four keys are put every time, so a refusal still carries the encrypted-key and nonce
        // keys even though its arrays are null.
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_JD, joiningDeviceEncryptedNetworkKey);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_KS, keyServerNonce);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_KEY_MODE_LOCAL, localKeyMode);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ACCEPTED, accepted);

        return jsonObject;
    }
}
