/*
 * Adds to the shared inclusion fields of InclusionKeyServerBaseDTO what the key server needs to
 * check and re-encrypt a joining device's key. A request is built either with the full constructor
 * or with the no-arg constructor followed by init(json), and toJson writes the same keys back, so
 * a request sent on the event bus can be rebuilt on the other side.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import io.vertx.core.json.JsonObject;

/**
 * A request to re-encrypt the network key (or WebSocket key) of a joining device by the key server: what the joining
 * device sent (SGTIN, nonce, MIC), the key encrypted by the access point with its MIC and nonce, the one-time key, and
 * the addresses of the joining device. A locally known device key can travel with it.
 */
public class InclusionKeyServerRequestDTO extends InclusionKeyServerBaseDTO {

    private static final String JSON_ELEMENT_INCLUSION_JD_KEY = "inclusion.joining.device.key";
    private static final String JSON_ELEMENT_INCLUSION_DEFAULT_PERMIT_JOIN = "inclusion.default.permit.join";

    private byte[] joiningDeviceNonce;

    private byte[] joiningDeviceMic;

    private byte[] encryptedNetworkKey;

    private byte[] accessPointNonce;

    /**
     * Stays null unless a caller sets it: InclusionHandler sets it for VIA_DEVICE_LOCAL_KEY
     * devices, and KeyServerWorker uses it in place of its local key map when it is not null.
     */
    private byte[] joiningDeviceKey = null;

    private int defaultPermitJoin;

    public InclusionKeyServerRequestDTO() {
    }

    /**
     * Leaves joiningDeviceKey null; the fields shared with other inclusion messages go to the base
     * constructor.
     */
    public InclusionKeyServerRequestDTO(String accessPointId, byte[] joiningDeviceSgtin, byte[] joiningDeviceNonce, byte[] joiningDeviceMic, byte[] networkKeyMic, byte[] encryptedNetworkKey, byte[] oneTimeKeyMic, byte[] oneTimeKey, byte[] accessPointNonce, byte[] joiningDeviceAddress, byte[] joiningDeviceNewAddress, byte operationMode, int manufacturerFirmwareVersion, int defaultPermitJoin) {
        super(accessPointId, joiningDeviceSgtin, networkKeyMic, oneTimeKeyMic, oneTimeKey, joiningDeviceAddress, joiningDeviceNewAddress, operationMode, manufacturerFirmwareVersion);
        this.joiningDeviceNonce = joiningDeviceNonce;
        this.joiningDeviceMic = joiningDeviceMic;
        this.encryptedNetworkKey = encryptedNetworkKey;
        this.accessPointNonce = accessPointNonce;
        this.defaultPermitJoin = defaultPermitJoin;
    }

    public byte[] getJoiningDeviceNonce() {
        return joiningDeviceNonce;
    }

    public byte[] getJoiningDeviceMic() {
        return joiningDeviceMic;
    }

    public byte[] getEncryptedNetworkKey() {
        return encryptedNetworkKey;
    }

    public byte[] getAccessPointNonce() {
        return accessPointNonce;
    }

    public byte[] getJoiningDeviceKey() {
        return joiningDeviceKey;
    }

    public void setJoiningDeviceKey(byte[] joiningDeviceKey) {
        this.joiningDeviceKey = joiningDeviceKey;
    }

    public int getDefaultPermitJoin() {
        return defaultPermitJoin;
    }

    @Override
    public void init(JsonObject json) {
        // Runs first so the base fields are filled from the same object before this class reads
        // its own keys.
        super.init(json);
        joiningDeviceNonce = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_JD);
        joiningDeviceMic = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_MIC_JD);
        encryptedNetworkKey = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP);
        accessPointNonce = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_AP);
        // Vert.x returns null for a missing key, so a request sent without a device key comes back
        // with joiningDeviceKey null.
        joiningDeviceKey = json.getBinary(JSON_ELEMENT_INCLUSION_JD_KEY);
        // A message without this key gives 0, the same value toJson writes for an unset field.
        defaultPermitJoin = json.getInteger(JSON_ELEMENT_INCLUSION_DEFAULT_PERMIT_JOIN, 0);
    }

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = super.toJson();
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_JD, joiningDeviceNonce);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_MIC_JD, joiningDeviceMic);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP, encryptedNetworkKey);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NONCE_AP, accessPointNonce);
        // Omitted when null, so init on the receiving side reads null again and the absence
        // survives the round trip.
        if (joiningDeviceKey != null) {
            jsonObject.put(JSON_ELEMENT_INCLUSION_JD_KEY, joiningDeviceKey);
        }
        jsonObject.put(JSON_ELEMENT_INCLUSION_DEFAULT_PERMIT_JOIN, defaultPermitJoin);
        return jsonObject;
    }
}
