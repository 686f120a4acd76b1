package de.eq3.cbcs.lib.remotecommadapter.device;

import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.server.core.vertx.keyserver.AccessPointExchangeMetaData;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.json.JsonObject;

import java.util.Arrays;

/**
 * Takes every binary frame of one access point WebSocket (layout: AccessPointFrameFactory). The access point is the
 * SGTIN the WebSocket was registered with (access.point.lookup.get.by.wsid).
 * <p>
 * A connection request (type 1) gets fresh keys from access.point.keys.get and goes to
 * access.point.connection.request (AccessPointKeyServerWorker) with the access point's SGTIN, nonce and MIC, the
 * crRFD SGTIN, the keys and the crRFD nonce; the nonce and MIC are also kept for an access point exchange
 * (server.hmip.core.access.point.exchange.metadata). Every other frame goes to access.point.watchdog.event and to
 * access.point.incoming.enc, where the AccessPointMessageDispatcher checks and decrypts it.
 */
public class WebSocketDataHandler implements Handler<Buffer> {

    private IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());

    private final Vertx vertx;
    private final String handlerId;
    private final byte[] sgtinCrrfdBytes;

    public WebSocketDataHandler(Vertx vertx, String handlerId, String sgtinCrrfd) {
        this.vertx = vertx;
        this.handlerId = handlerId;
        // The crRFD SGTIN is turned into bytes once here, and every connection request of this
        // WebSocket sends these same bytes.
        this.sgtinCrrfdBytes = ByteArrayUtils.getBytes(sgtinCrrfd);
    }

    @Override
    public void handle(Buffer buffer) {
        // The bytes and the arrival time are taken before the lookup, so the watchdog event
        // carries the time the frame came in, not the time the lookup answered.
        final byte[] frame = buffer.getBytes();
        final long timestamp = System.currentTimeMillis();
        final EventBus eventBus = vertx.eventBus();
        JsonObject lookup = new JsonObject().put("WebSocketHandlerId", handlerId);
        // Every frame waits for the SGTIN lookup. If no access point is registered for this
        // handlerId, the frame is dropped and nothing is sent on.
        eventBus.<JsonObject>send("access.point.lookup.get.by.wsid", lookup, found -> {
            if (found.failed()) {
                logger.debug("SYSTEM: frame of unknown WebSocket handlerId {} dropped", handlerId);
                return;
            }
            String sgtin = found.result().body().getString("SGTIN");
            // Only type 1 takes the key path. The code 225 just selects the bytes from offset 21
            // on.
            if (AccessPointFrameFactory.getFrameType(frame[0]) == 1) {
                requestConnection(sgtin, AccessPointFrameFactory.getDataFromFrame(frame, 225));
            } else {
                // The watchdog gets only the id and the time. The dispatcher gets a copy, so the
                // added FrameData and handlerId stay out of the watchdog event.
                JsonObject event = new JsonObject().put("AccessPointId", sgtin).put("Timestamp", timestamp);
                eventBus.send("access.point.watchdog.event", event);
                eventBus.send("access.point.incoming.enc", event.copy().put("FrameData", frame).put("WebSocketHandlerId", handlerId));
            }
        });
    }

    /**
     * The nonce (payload 0..12) and MIC (13..16) are stored under the SGTIN before the keys are
     * asked for, so they are kept even if the key request fails. A later request from the same
     * SGTIN replaces them.
     */
    private void requestConnection(final String sgtin, final byte[] payload) {
        logger.debug("AP {}: connection request", sgtin);
        vertx.sharedData().getLocalMap("server.hmip.core.access.point.exchange.metadata").put(sgtin,
                new AccessPointExchangeMetaData(Arrays.copyOfRange(payload, 0, 13), Arrays.copyOfRange(payload, 13, 17)));
        // Keys are asked for by handlerId, and without a reply nothing goes to the key server.
        vertx.eventBus().<JsonObject>send("access.point.keys.get", new JsonObject().put("WebSocketHandlerId", handlerId), reply -> {
            if (reply.failed()) {
                logger.debug("AP {}: connection request dropped, no keys", sgtin);
                return;
            }
            JsonObject keys = reply.result().body();
            JsonObject request = new JsonObject();
            request.put("ENC_WSK", keys.getBinary("AccessPointWebSocketKey"));
            request.put("inclusion.otk", keys.getBinary("AccessPointOneTimeKey"));
            request.put("inclusion.nonce.ap", keys.getBinary("AccessPointNonce"));
            request.put("inclusion.nonce.jd", Arrays.copyOfRange(payload, 0, 13));
            request.put("inclusion.mic.jd", Arrays.copyOfRange(payload, 13, 17));
            // inclusion.joining.device.id is the access point's SGTIN, while SGTIN holds the
            // crRFD's.
            request.put("inclusion.joining.device.id", ByteArrayUtils.getBytes(sgtin));
            request.put("SGTIN", sgtinCrrfdBytes);
            vertx.eventBus().send("access.point.connection.request", request);
        });
    }
}
