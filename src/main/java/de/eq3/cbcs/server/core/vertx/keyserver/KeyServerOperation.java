package de.eq3.cbcs.server.core.vertx.keyserver;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.JsonObject;

import java.util.Observable;
import java.util.Observer;

/**
 * One request to the key server gateway (KeyServer.Gateway.URL): it asks the key server to re-encrypt a
 * network key (or WebSocket key) for a joining device and hands the reply to its observer in a
 * {@link KeyServerReplyAndInclusionDataContainer}.
 * <p>
 * The request is an HTTP POST with a JSON body whose values are hex strings:
 * <pre>
 * { "apSGTIN", "apNonce", "jdSGTIN", "jdNonce", "jdMIC", "apEncNWK", "apEncNWKMIC", "mfgFWVersion" (number) }
 * </pre>
 * The key server answers 200 with
 * <pre>
 * { "companySGTIN", "jdSGTIN", "jdEncNWK", "jdEncNWKMIC", "nonceKS" }
 * </pre>
 * Any other answer, an unreadable body or no answer within {@link #REQUEST_TIMEOUT} gives the observer an
 * empty reply, which it treats as a refusal.
 */
public class KeyServerOperation extends Observable {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(KeyServerOperation.class);

    /** how long to wait for the key server (milliseconds) */
    public static final long REQUEST_TIMEOUT = 10000;

    private final Vertx vertx;

    /**
     * The observer is the only one and is notified at most once.
     */
    public KeyServerOperation(Vertx vertx, Observer observer) {
        this.vertx = vertx;
        addObserver(observer);
    }

    /**
     * Sends the request; the observer is called once with the result.
     */
    public void execute(String accessPointId, byte[] accessPointNonce, byte[] joiningDeviceSgtin, byte[] joiningDeviceNonce,
            byte[] joiningDeviceMic, byte[] encryptedNetworkKey, byte[] networkKeyMic, int manufacturerFirmwareVersion,
            InclusionKeyServerRequestDTO requestDTO) {
        // apSGTIN is put in as given, while the byte arrays are turned into hex, so the access
        // point id already has to be a hex string.
        JsonObject request = new JsonObject()
                .put("apSGTIN", accessPointId)
                .put("apNonce", ByteArrayUtils.getHexString(accessPointNonce))
                .put("jdSGTIN", ByteArrayUtils.getHexString(joiningDeviceSgtin))
                .put("jdNonce", ByteArrayUtils.getHexString(joiningDeviceNonce))
                .put("jdMIC", ByteArrayUtils.getHexString(joiningDeviceMic))
                .put("apEncNWK", ByteArrayUtils.getHexString(encryptedNetworkKey))
                .put("apEncNWKMIC", ByteArrayUtils.getHexString(networkKeyMic))
                .put("mfgFWVersion", manufacturerFirmwareVersion);
        String url = ServiceProperties.get("KeyServer.Gateway.URL");

        // Each request has its own client, which finish always closes, so every way out of this
        // method has to end in finish.
        HttpClient client = vertx.createHttpClient();
        HttpClientRequest httpRequest;
        try {
            // requestAbs throws on a URL it cannot parse; that counts as a refusal.
            httpRequest = client.requestAbs(HttpMethod.POST, url);
        } catch (Exception e) {
            logger.error("Invalid key server URL " + url, e);
            finish(client, new JsonObject(), requestDTO);
            return;
        }
        httpRequest.handler(response -> {
            // Only 200 is read; any other status is a refusal and the body is not read.
            if (response.statusCode() != 200) {
                logger.warn("Key server answered {} for {}", response.statusCode(), request.getString("jdSGTIN"));
                finish(client, new JsonObject(), requestDTO);
                return;
            }
            response.bodyHandler(body -> {
                JsonObject reply;
                try {
                    reply = body.toJsonObject();
                } catch (Exception e) {
                    logger.warn("Key server answer is no JSON object: {}", e.getMessage());
                    // A body that is not a JSON object becomes an empty reply, which counts as a
                    // refusal.
                    reply = new JsonObject();
                }
                finish(client, reply, requestDTO);
            });
            // An error while reading the body also counts as a refusal.
            response.exceptionHandler(e -> finish(client, new JsonObject(), requestDTO));
        });
        // Connection errors and the timeout both end here.
        httpRequest.exceptionHandler(e -> {
            logger.warn("Key server request for {} failed: {}", request.getString("jdSGTIN"), e.getMessage());
            finish(client, new JsonObject(), requestDTO);
        });
        // If no data arrives within 10000 ms, the exception handler is called.
        httpRequest.setTimeout(REQUEST_TIMEOUT);
        httpRequest.putHeader("Content-Type", "application/json");
        // All handlers are set before end sends the request, so no response or error can arrive
        // without a handler.
        httpRequest.end(request.toBuffer());
    }

    /**
     * Can run more than once for one request, for example when the timeout fires after the answer.
     * The client is closed each time, but the observer hears only the first result.
     */
    private void finish(HttpClient client, JsonObject reply, InclusionKeyServerRequestDTO requestDTO) {
        client.close();
        // Observers are deleted after the first notification, so every later call stops here.
        if (countObservers() == 0) {
            return; // already answered (e.g. a timeout after the answer)
        }
        // Without setChanged, Observable.notifyObservers does not call the observer.
        setChanged();
        notifyObservers(new KeyServerReplyAndInclusionDataContainer(reply, requestDTO));
        deleteObservers();
    }
}
