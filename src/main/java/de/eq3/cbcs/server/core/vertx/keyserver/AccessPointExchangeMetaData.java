package de.eq3.cbcs.server.core.vertx.keyserver;

import io.vertx.core.shareddata.Shareable;

/**
 * What the new access point of an access point exchange sent to authenticate itself (its nonce and MIC),
 * kept in the shared map "server.hmip.core.access.point.exchange.metadata" under the id of the new
 * access point until the key server re-encrypts the network key for it.
 */
public class AccessPointExchangeMetaData implements Shareable {

    private final byte[] nonce;
    private final byte[] mic;

    /**
     * The arrays are stored as given, not copied. As a Shareable this object goes into the local
     * map uncopied, so every reader sees the same arrays and none may change them.
     */
    public AccessPointExchangeMetaData(byte[] nonce, byte[] mic) {
        this.nonce = nonce;
        this.mic = mic;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public byte[] getMic() {
        return mic;
    }
}
