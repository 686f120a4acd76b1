/*
 * Spreads the five byte arrays of an EncryptedNetworkKey over five flat JSON keys and rebuilds the
 * key from them. init passes the arrays to the EncryptedNetworkKey constructor in the order otk,
 * micNwk, encNwk2, micNwk2, nonceNwk2, matching the getters that toJson reads. RouterInitHandler
 * reads a coprocessor reply straight into this class, and
 * PersistenceAccessPointNetworkKeyExchangeCommandDTO nests it under its own key.
 */
package de.eq3.cbcs.server.core.vertx.dto.persistence;

import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

/**
 * The network key exchange data of an access point: its {@link EncryptedNetworkKey}, field by field.
 */
public class AccessPointNetworkKeyExchangeDTO extends AbstractDataTransferObject {

    private static final String JSON_ELEMENT_OTK = "networkkey.exchange.otk";
    private static final String JSON_ELEMENT_MIC_NWK = "networkkey.exchange.mic.nwk";
    private static final String JSON_ELEMENT_ENC_NWK2 = "networkkey.exchange.enc.nwk2";
    private static final String JSON_ELEMENT_MIC_NWK2 = "networkkey.exchange.mic.nwk2";
    private static final String JSON_ELEMENT_NONCE_NWK2 = "networkkey.exchange.nonce.nwk2";

    private EncryptedNetworkKey encryptedNetworkKey;

    public AccessPointNetworkKeyExchangeDTO() {
    }

    public AccessPointNetworkKeyExchangeDTO(EncryptedNetworkKey encryptedNetworkKey) {
        this.encryptedNetworkKey = encryptedNetworkKey;
    }

    public EncryptedNetworkKey getEncryptedNetworkKey() {
        return encryptedNetworkKey;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        // A missing key reaches the EncryptedNetworkKey constructor as null rather than failing
        // here.
        encryptedNetworkKey = new EncryptedNetworkKey(json.getBinary(JSON_ELEMENT_OTK), json.getBinary(JSON_ELEMENT_MIC_NWK),
                json.getBinary(JSON_ELEMENT_ENC_NWK2), json.getBinary(JSON_ELEMENT_MIC_NWK2), json.getBinary(JSON_ELEMENT_NONCE_NWK2));
    }

    @Override
    public JsonObject toJson() {
        // Throws NullPointerException if no key was set; each array is written as base64 in
        // encoded JSON.
        JsonObject jsonObject = super.toJson();
        jsonObject.put(JSON_ELEMENT_OTK, encryptedNetworkKey.getOtk());
        jsonObject.put(JSON_ELEMENT_MIC_NWK, encryptedNetworkKey.getMicNwk());
        jsonObject.put(JSON_ELEMENT_ENC_NWK2, encryptedNetworkKey.getEncNwk2());
        jsonObject.put(JSON_ELEMENT_MIC_NWK2, encryptedNetworkKey.getMicNwk2());
        jsonObject.put(JSON_ELEMENT_NONCE_NWK2, encryptedNetworkKey.getNonceNwk2());
        return jsonObject;
    }
}
