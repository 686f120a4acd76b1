package de.eq3.stubs.keyserver;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

/**
 * Stand-in for the key server gateway at KeyServer.Gateway.URL, which KeyServerOperation calls (request and answer
 * are documented there). It holds its own file of keys (SGTIN=key, hex): the crRFD's, the access points' and the
 * devices'.
 * <p>
 * For a joining access point (jdSGTIN) it checks jdMIC with that access point's key (nonce jdNonce), decrypts apEncNWK
 * with the key of the crRFD (apSGTIN, nonce apNonce) and checks apEncNWKMIC, then encrypts that data again with the
 * access point's key under a new 13 byte nonceKS: jdEncNWK and jdEncNWKMIC, as
 * AccessPointKeyServerWorker.handleLocalKeyServerRequest computes them locally. A joining device (4 byte nonces, see
 * HomeMaticIPTRXRemoteCommAdapter) is answered the same way, with the access point (apSGTIN) and device keys and a 4
 * byte nonceKS, as KeyServerWorker computes it in LOCAL mode; so is the network key of an access point exchange
 * (apSGTIN the old access point, a 4 byte apNonce), as RouterKeyServerWorker does it locally. The answer always holds
 * jdSGTIN; an unknown SGTIN or a wrong MIC gets no key data.
 * <p>
 * Run: {@code KeyServerStandIn [key file [port]]}, default stubs/keyserver.map and 9393.
 */
public class KeyServerStandIn implements Handler<HttpServerRequest> {

    private final Properties keys;
    private final SecureRandom random = new SecureRandom();

    public KeyServerStandIn(Properties keys) {
        this.keys = keys;
    }

    @Override
    public void handle(HttpServerRequest request) {
        request.bodyHandler(body -> {
            JsonObject ask = body.toJsonObject();
            JsonObject answer = new JsonObject().put("jdSGTIN", ask.getString("jdSGTIN"));
            try {
                addKeyData(ask, answer);
            } catch (Exception e) {
                System.out.println("key server: " + e);
            }
            System.out.println("key server: " + ask.getString("jdSGTIN") + (answer.containsKey("nonceKS") ? " gets key data" : " gets no key data"));
            request.response().end(answer.encode());
        });
    }

    private void addKeyData(JsonObject ask, JsonObject answer) throws Exception {
        byte[] jdKey = key(ask.getString("jdSGTIN"));
        byte[] apKey = key(ask.getString("apSGTIN"));
        byte[] sgtin = bytes(ask, "jdSGTIN");
        if (jdKey == null || apKey == null
                || !Arrays.equals(CbcMacAes.calculateMIC(jdKey, sgtin, nonce(sgtin, bytes(ask, "jdNonce"))), bytes(ask, "jdMIC"))) {
            return;
        }
        byte[] apNonce = nonce(sgtin, bytes(ask, "apNonce"));
        byte[] plain = CbcMacAes.encryptOrDecrypt(apKey, bytes(ask, "apEncNWK"), apNonce);
        if (!Arrays.equals(CbcMacAes.calculateMIC(apKey, plain, apNonce), bytes(ask, "apEncNWKMIC"))) {
            return;
        }
        byte[] nonceKS = new byte[bytes(ask, "apNonce").length];
        random.nextBytes(nonceKS);
        byte[] ksNonce = nonce(sgtin, nonceKS);
        answer.put("jdEncNWK", ByteArrayUtils.getHexString(CbcMacAes.encryptOrDecrypt(jdKey, plain, ksNonce)))
                .put("jdEncNWKMIC", ByteArrayUtils.getHexString(CbcMacAes.calculateMIC(jdKey, plain, ksNonce)))
                .put("nonceKS", ByteArrayUtils.getHexString(nonceKS));
    }

    /** A joining device's 4 byte nonce gives the CCM nonce with its SGTIN; an access point's 13 byte nonce is one. */
    private static byte[] nonce(byte[] sgtin, byte[] nonce) throws Exception {
        return nonce.length == 4 ? CbcMacAes.getNetworkKeyExchangeNonce(sgtin, nonce) : nonce;
    }

    private byte[] key(String sgtin) {
        String key = keys.getProperty(sgtin.toUpperCase());
        return key == null ? null : ByteArrayUtils.getBytes(key);
    }

    private static byte[] bytes(JsonObject ask, String name) {
        return ByteArrayUtils.getBytes(ask.getString(name));
    }

    public static void main(String[] args) throws Exception {
        Properties keys = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/keyserver.map")) {
            keys.load(in);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9393;
        Vertx.vertx().createHttpServer().requestHandler(new KeyServerStandIn(keys)).listen(port, "127.0.0.1",
                listening -> System.out.println("key server on 127.0.0.1:" + port + (listening.succeeded() ? "" : " failed: " + listening.cause())));
    }
}
