/*
 * Runs the Vert.x WebSocket server that Access Points connect to, and keeps one managed socket per
 * Access Point, keyed by the uppercase SGTIN (serial number) sent in the request header. start()
 * installs the comm device and waits for an "access.point.connector.open" message, and only then
 * does postDeployment() create the maps and start listening, so handleWebsocket needs
 * postDeployment to have run first. A new socket is checked against the blacklist, the confirmed
 * list, persistence and authentication, and is then registered by handleConnectionRequest. Every
 * disconnect path ends in cleanUpReferencesAndCloseWebSocket, which does nothing when the SGTIN is
 * no longer in sgtinToServerWebSocket, so repeated calls for one connection are harmless.
 */
package de.eq3.cbcs.lib.remotecommadapter;

import de.eq3.cbcs.lib.commdevice.ICommDeviceConnection;
import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommDevice;
import de.eq3.cbcs.lib.remotecommadapter.device.WebSocketDataHandler;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;
import de.eq3.cbcs.vertx.contract.JMXManaged;
import de.eq3.cbcs.vertx.contract.WaitForCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.ServerWebSocket;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *
 * This Communication Device manages WebSocket connections to
 * Access Points and lets other components of the framework communicate with
 * connected Access Points / Devices.
 *
 */
@JMXManaged
@WaitForCondition("backend.ready")
public class AccessPointCommDevice extends AbstractVerticle implements ICommDeviceConnection {

    private IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());

    private HttpServer server;

    /**
     * Set by the listen callback, cleared by close(), and returned by isOpened(), so it stays
     * false until the port is actually bound.
     */
    private boolean serverStarted = false;
    /**
     * Set by stop() so that handleWebsocket rejects every new socket while shutting down;
     * postDeployment() and open() clear it again.
     */
    private boolean shutdownInProgress = false;

    /**
     * Counters only grow; the first counts requests without an SGTIN header, the second counts
     * SGTINs refused by the auth reply.
     */
    private long rejectedBecauseOfMissingSGTIN = 0;
    private long rejectedBecauseOfUnknownSGTIN = 0;

    /**
     * Holds one socket per SGTIN and is created in postDeployment(), so it is null before then;
     * whether it holds a key tells cleanup if a connection is still managed.
     */
    private Map<String, ServerWebSocket> sgtinToServerWebSocket;
    /**
     * Holds the id of the pending handshake timer per SGTIN; the entry goes when the timer fires
     * or when cleanup cancels the timer.
     */
    private Map<String, Long> sgtinToHandshakeTimer;

    /**
     * Vert.x shared local maps, looked up by name, so they hold the same entries as other
     * verticles using those names; this class only reads the blacklist and the last-communication
     * timestamps.
     */
    private LocalMap<String, ShareableAccessPointBlackListItem> blackListAccessPoints;
    private LocalMap<String, Long> confirmedAccessPoints;
    private LocalMap<String, Long> accessPointIdToTimestamp;

    private int logConnectionManagementMinuteInterval;

    /**
     * The string form is passed to each WebSocketDataHandler, and the byte form is used to build
     * ping frames.
     */
    private String sgtinCrrfd;
    private byte[] sgtinCrrfdBytes;

    public long getRejectedBecauseOfMissingSGTIN() {
        return rejectedBecauseOfMissingSGTIN;
    }

    public long getRejectedBecauseOfUnknownSGTIN() {
        return rejectedBecauseOfUnknownSGTIN;
    }

    /**
     * Does not open the server: it sets up the comm device, the blacklist map and a consumer that
     * calls postDeployment(), and then fulfils "connector.ready", which lets
     * RemoteCommAdapterFinalization start.
     */
    @Override
    @EnsuresCondition("connector.ready")
    public void start() {
        //CRRFD SGTIN used for frames sent to Access Points
        sgtinCrrfd = ServiceProperties.get("Crrfd.SGTIN", "3014F711A000050000000000");
        // Converted once here so that every ping in handleWebsocket reuses the same bytes.
        sgtinCrrfdBytes = ByteArrayUtils.getBytes(sgtinCrrfd);

        final EventBus eventBus = vertx.eventBus();
        // The comm device gets a reference to this connection and is stored in the process-wide
        // holder, where other components can reach it.
        HomeMaticIPTRXRemoteCommDevice commDevice = new HomeMaticIPTRXRemoteCommDevice(AccessPointCommDevice.this, vertx);
        CommDeviceHolder.getInstance().setObject(commDevice);

        Handler<Message<JsonObject>> openConnectorPostDeployment = new Handler<Message<JsonObject>>() {
            @Override
            public void handle(Message<JsonObject> message) {
                postDeployment();
            }
        };

        // The message body is ignored; the server comes up only when a message reaches this
        // address, which RemoteCommAdapterFinalization sends after attaching its listeners.
        eventBus.consumer("access.point.connector.open", openConnectorPostDeployment);

        blackListAccessPoints = vertx.sharedData().getLocalMap("server.hmip.core.access.point.blacklist");

        Condition.fulfilled(this);
    }

    public void postDeployment() {
        // New maps each time this runs, so any earlier socket and timer references are dropped.
        sgtinToServerWebSocket = new ConcurrentHashMap<>();
        sgtinToHandshakeTimer = new ConcurrentHashMap<>();
        shutdownInProgress = false;
        confirmedAccessPoints = vertx.sharedData().getLocalMap("access.points.confirmed");
        accessPointIdToTimestamp = vertx.sharedData().getLocalMap("access.points.connected.handlerid.lastin");
        logConnectionManagementMinuteInterval = ServiceProperties.getInt("Log.Connection.Management.Minute.Interval", 120);

        // The interval is in minutes; the default of 120 gives 60000 * 120 = 7,200,000 ms, one
        // status log line every two hours.
        vertx.setPeriodic(60000 * logConnectionManagementMinuteInterval, new Handler<Long>() {
            @Override
            public void handle(Long timerId) {
                logger.info("SYSTEM: currently managing {} Access Point connections with {} WebSocket objects",
                        confirmedAccessPoints.size(), sgtinToServerWebSocket.size());
            }
        });

        try {
            HttpServerOptions httpServerOptions = new HttpServerOptions();
            // Lets up to 10000 pending TCP connections wait in the accept queue.
            httpServerOptions.setAcceptBacklog(10000);
            server = vertx.createHttpServer(httpServerOptions);

            // WebSocket upgrades go to handleWebsocket, while plain HTTP requests get an empty
            // response and are closed at once.
            server.websocketHandler(new Handler<ServerWebSocket>() {
                @Override
                public void handle(ServerWebSocket ws) {
                    handleWebsocket(ws);
                }
            }).requestHandler(new Handler<HttpServerRequest>() {
                @Override
                public void handle(HttpServerRequest req) {
                    req.response().end();
                    req.response().close();
                }
            }).listen(ServiceProperties.getInt("AccessPoint.WebSocket.Port", 9292), listening -> {
                serverStarted = listening.succeeded();
                if (serverStarted) {
                    logger.info("SYSTEM: Started Access Point WebSocket server with port {}", ServiceProperties.getInt("AccessPoint.WebSocket.Port", 9292));
                } else {
                    logger.error("SYSTEM: AccessPointCommDevice crashed - fatal", listening.cause());
                }
            });
        } catch (Exception e) {
            logger.error("SYSTEM: AccessPointCommDevice crashed - fatal");
            throw e;
        }

        // Maps the origin string of a terminate message to a disconnect reason. For example, a
        // message without an origin gets the string "SERVER_DISCONNECT_UNKNOWN_REASON", which
        // matches no case and ends in the default branch.
        Handler<Message<JsonObject>> terminateHandler = new Handler<Message<JsonObject>>() {
            @Override
            public void handle(Message<JsonObject> message) {

                String sgtin = message.body().getString("AccessPointId");
                String origin = message.body().getString("connectionTerminateEventOrigin");

                if (origin == null) origin = AccessPointDisconnectReason.SERVER_DISCONNECT_UNKNOWN_REASON.toString();

                switch (origin) {
                    case "connectionTerminateReasonInitializedDataTransfer":
                        cleanUpReferencesAndCloseWebSocket(sgtin, AccessPointDisconnectReason.SERVER_DISCONNECT_INITIALIZED_DATA_TRANSFER);
                        break;
                    case "connectionTerminateReasonAccessPointReset":
                        cleanUpReferencesAndCloseWebSocket(sgtin, AccessPointDisconnectReason.SERVER_DISCONNECT_ACCESS_POINT_RESET);
                        break;
                    case "connectionTerminateReasonAdapterInitFailed":
                        // The detail field must hold the exact name of an
                        // AccessPointDisconnectReason constant; Enum.valueOf throws for any other
                        // name or for null.
                        AccessPointDisconnectReason detailedReason = AccessPointDisconnectReason.valueOf(message.body().getString("connectionTerminateDetail"));
                        cleanUpReferencesAndCloseWebSocket(sgtin, detailedReason);
                        break;
                    case "connectionTerminateReasonHandshakeTimeout":
                        cleanUpReferencesAndCloseWebSocket(sgtin, AccessPointDisconnectReason.SERVER_DISCONNECT_HANDSHAKE_TIMEOUT);
                        break;
                    case "connectionTerminateReasonServerShutdown":
                        cleanUpReferencesAndCloseWebSocket(sgtin, AccessPointDisconnectReason.SERVER_DISCONNECT_SHUTDOWN);
                        break;
                    case "connectionTerminateReasonWatchdogIdle":
                        cleanUpReferencesAndCloseWebSocket(sgtin, AccessPointDisconnectReason.SERVER_DISCONNECT_WATCHDOG_IDLE);
                        break;
                    case "connectionTerminateReasonAdapterBackendCommand":
                        cleanUpReferencesAndCloseWebSocket(sgtin, AccessPointDisconnectReason.SERVER_DISCONNECT_BACKEND_COMMAND);
                        break;
                    default:
                        cleanUpReferencesAndCloseWebSocket(sgtin, AccessPointDisconnectReason.SERVER_DISCONNECT_UNKNOWN_REASON);
                }
            }
        };

        // Any component can force a disconnect by sending the SGTIN as "AccessPointId" to this
        // address.
        vertx.eventBus().consumer("access.point.connection.terminate", terminateHandler);

        logger.info("SYSTEM: connector open");
    }


    /**
     * Called only after persistence and auth accepted the SGTIN and the upgrade was completed with
     * 101. It registers the socket with the watchdog and the lookup, stores it, attaches the data
     * handler, starts the handshake timer and installs the exception, end and close handlers.
     */
    private void handleConnectionRequest(final ServerWebSocket webSocket, final String sgtin) {

        final EventBus eventBus = vertx.eventBus();
        final ServerWebSocket ws = webSocket;
        final String headerSGTIN = sgtin;

        // Looks up the same shared map as the field by name, for use by the timer callback below.
        final LocalMap<String, Long> confirmedAccessPoints = vertx.sharedData().getLocalMap("access.points.confirmed");

        JsonObject watchdogPutMsg = new JsonObject();
        watchdogPutMsg.put("AccessPointId", headerSGTIN);
        watchdogPutMsg.put("Timestamp", System.currentTimeMillis());

        // Gives the watchdog a starting timestamp for this Access Point.
        eventBus.send("access.point.watchdog.put", watchdogPutMsg);

        final JsonObject lookupPutMsg = new JsonObject();
        lookupPutMsg.put("SGTIN", headerSGTIN);
        // binaryHandlerID is the event bus address of this socket's write handler, so the lookup
        // lets other components send frames to it by SGTIN.
        lookupPutMsg.put("WebSocketHandlerId", ws.binaryHandlerID());

        eventBus.send("access.point.lookup.put", lookupPutMsg);

        sgtinToServerWebSocket.put(sgtin, webSocket);

        logger.info("AP {}: Access Point connected - handlerId: {}", headerSGTIN, ws.binaryHandlerID());

        // Incoming WebSocket data is handled by a WebSocketDataHandler
        ws.handler(new WebSocketDataHandler(vertx, ws.binaryHandlerID(), sgtinCrrfd));

        // The timeout is in seconds; the default of 20 gives 20000 ms. If the SGTIN is still not
        // in the confirmed map by then, the connection is closed with a handshake timeout reason.
        int handshakeTimeoutMillis = ServiceProperties.getInt("AccessPoint.Handshake.Timeout.Seconds", 20) * 1000;
        long timerId = vertx.setTimer(handshakeTimeoutMillis, new Handler<Long>() {
            @Override
            public void handle(Long timerID) {
                if (confirmedAccessPoints.get(headerSGTIN) == null) {
                    cleanUpReferencesAndCloseWebSocket(headerSGTIN, AccessPointDisconnectReason.SERVER_DISCONNECT_HANDSHAKE_TIMEOUT);
                }
                // Removed in both cases, so a later cleanup does not cancel a timer that has
                // already fired.
                sgtinToHandshakeTimer.remove(headerSGTIN);
            }
        });
        // Stored after setTimer returns, which is before the callback can run on this event loop.
        sgtinToHandshakeTimer.put(headerSGTIN, timerId);

        ws.exceptionHandler(new Handler<Throwable>() {
            @Override
            public void handle(Throwable t) {
                cleanUpReferencesAndCloseWebSocket(headerSGTIN, AccessPointDisconnectReason.CLIENT_CONNECTION_INTERRUPTED);
            }
        });

        // Only clears the pinged flag; the references are cleaned up by the close handler.
        ws.endHandler(new Handler<Void>() {
            @Override
            public void handle(Void aVoid) {
                LocalMap<String, Boolean> accessPointPinged = vertx.sharedData().getLocalMap("access.points.connected.pinged");
                accessPointPinged.remove(headerSGTIN);
            }
        });

        // Cleanup calls ws.close() itself, which can trigger this handler again; by then the SGTIN
        // is out of the map, so the second call only logs.
        ws.closeHandler(new Handler<Void>() {
            @Override
            public void handle(Void aVoid) {
                cleanUpReferencesAndCloseWebSocket(headerSGTIN, AccessPointDisconnectReason.CLIENT_DISCONNECT);
            }
        });
    }




    /**
     * Undoes what handleConnectionRequest set up, in this order: cancel the handshake timer, tell
     * the watchdog, drop the confirmed entry, drop the socket reference, and close the socket.
     */
    private void cleanUpReferencesAndCloseWebSocket(String sgtin, AccessPointDisconnectReason reason) {

        // A missing entry means another path already cleaned up this SGTIN, for example a
        // terminate message followed by the close handler.
        if (!sgtinToServerWebSocket.containsKey(sgtin)) {
            logger.info("AP {} / {}: connection state was already reset or is being in the state of closing - ok", sgtin, reason.name());
        }
        else {
            ServerWebSocket ws = sgtinToServerWebSocket.get(sgtin);

            String binaryHandlerId = ws.binaryHandlerID();

            logger.info("AP {} / handlerId {} / {}: disconnect commencing...", sgtin, binaryHandlerId, reason.name());

            if (sgtinToHandshakeTimer.containsKey(sgtin)) {
                Long timerId = sgtinToHandshakeTimer.get(sgtin);
                vertx.cancelTimer(timerId);
                sgtinToHandshakeTimer.remove(sgtin);
                logger.info("AP {} / handlerId {} / {}: removed connection handshake information", sgtin, binaryHandlerId, reason.name());
            }

            JsonObject jsonMsg = new JsonObject();
            jsonMsg.put("AccessPointId", sgtin);
            vertx.eventBus().send("access.point.watchdog.delete", jsonMsg);
            logger.info("AP {} / handlerId {} / {}: informed Watchdog and WebSocket management to delete supporting references", sgtin, binaryHandlerId, reason.name());

            LocalMap<String, Long> confirmedAccessPoints = vertx.sharedData().getLocalMap("access.points.confirmed");
            // The SGTIN is removed from the confirmed map only when an entry exists.
            if (confirmedAccessPoints.get(sgtin) != null) {
                logger.info("AP {} / handlerId {} / {}: removed SGTIN from list of connected Access Points", sgtin, binaryHandlerId, reason.name());
                confirmedAccessPoints.remove(sgtin);
            }

            // Removed before close(), so the close handler that close() may trigger finds no entry
            // and returns early.
            sgtinToServerWebSocket.remove(sgtin);
            logger.info("AP {} / handlerId {} / {}: calling close on WebSocket after removing object reference", sgtin, binaryHandlerId, reason.name());

            // IllegalStateException is taken to mean the client already closed the socket, so it
            // is only logged.
            try {
                ws.close();
            }
            catch (IllegalStateException e) {
                //In case the WebSocket was closed on the client side
                logger.debug("AP {} / handlerId {} / {}: WebSocket seems to have been already closed by client side - ok", sgtin, binaryHandlerId, reason.name());
            }
        }
    }

    /**
     * Blocks new connections first, then asks the watchdog to drop all entries, and closes the
     * server in the reply callback whether the reply succeeded or failed.
     */
    @Override
    public void stop() {
        shutdownInProgress = true;
        JsonObject jsonMsg = new JsonObject();

        vertx.eventBus().send("access.point.watchdog.delete.all", jsonMsg, new Handler<AsyncResult<Message<JsonObject>>>() {
            @Override
            public void handle(AsyncResult<Message<JsonObject>> jsonObjectMessage) {
                try {
                    close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs checks in this order: shutdown, missing header, blacklist, already confirmed, and
     * finally persistence plus auth. Only the last path can accept the socket.
     */
    private void handleWebsocket(final ServerWebSocket ws) {

        if (shutdownInProgress) {
            ws.reject();
            return;
        }

        final String headerSGTIN;

        /*
            The connection request must carry an SGTIN HTTP header.
            Requests without it get rejected.
         */
        final MultiMap httpHeaders = ws.headers();

        try {
            // A missing header makes get() return null, and toUpperCase() then throws, which leads
            // to the reject below. Uppercasing makes "ab12" and "AB12" the same key.
            headerSGTIN = httpHeaders.get("SGTIN").toUpperCase();
        }
        catch (Exception e) {
            ws.reject();
            rejectedBecauseOfMissingSGTIN++;
            return;
        }

        // Blacklisted Access Points get rejected
        if (blackListAccessPoints.get(headerSGTIN) != null) {
            ws.reject();
            ShareableAccessPointBlackListItem blackListItem = blackListAccessPoints.get(headerSGTIN);
            logger.info("AP {}: Access Point was rejected because it is blacklisted {}", headerSGTIN, blackListItem.getReason().toString());
        }
        /*
            An already confirmed Access Point: if its last communication is too old,
            the dead connection gets cleaned up so the next request can reconnect;
            otherwise the request is rejected and the existing connection gets pinged.
         */
        else if (confirmedAccessPoints.get(headerSGTIN) != null) {
            logger.info("AP {}: already known as connected, checking connection state", headerSGTIN);

            long current = System.currentTimeMillis();
            long lastCom = accessPointIdToTimestamp.get(headerSGTIN);

            // For example, a last frame 90 s ago gives 90000 > 60000, so the stale connection is
            // dropped and the Access Point has to connect again; at 30 s the request is rejected
            // instead.
            if (current - lastCom > (60 * 1000)) {
                // The new socket is closed, and cleanup then closes the old socket that is still
                // registered under this SGTIN.
                ws.close();
                cleanUpReferencesAndCloseWebSocket(headerSGTIN, AccessPointDisconnectReason.SERVER_DISCONNECT_DEAD_REFERENCE);
                logger.info("AP {}: last communication is {} seconds ago; enabling reconnect with next connection request", headerSGTIN, Math.floor((current - lastCom) / 1000));
            }
            else {
                // The duplicate request is rejected, and the existing connection gets a ping
                // through "access.point.outgoing" so that its liveness is refreshed or shown to be
                // gone.
                ws.reject();
                JsonObject pingRequest = new JsonObject();
                pingRequest.put("AccessPointId", headerSGTIN);
                pingRequest.put("FrameData", AccessPointFrameFactory.createPINGPayload(headerSGTIN, sgtinCrrfdBytes));
                pingRequest.put("DirectCommand", "PingAccessPoint");

                vertx.eventBus().send("access.point.outgoing", pingRequest);

                logger.info("AP {}: prior connection is still receiving frames, rejected reconnection request; send ping to managed connection", headerSGTIN);
            }
        }
        else {
            //Ask the persistence layer whether the Access Point exists, then authenticate it
            final Promise<Integer> handshake = Promise.promise();
            // setHandshake holds back the upgrade response until the promise completes: 101
            // accepts the WebSocket and 502 rejects it with that status.
            ws.setHandshake(handshake.future());
            PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST, headerSGTIN);
            vertx.eventBus().send("persistence.hmip", commandDTO.toJson(), new Handler<AsyncResult<Message<JsonObject>>>() {
                @Override
                public void handle(AsyncResult<Message<JsonObject>> event) {
                    // Continues only when the persistence reply succeeded and its body has
                    // "inclusion.accepted" set to TRUE; any other outcome leads to the 502 below.
                    if (event.succeeded() && event.result() != null && event.result().body() != null && Boolean.TRUE.equals(event.result().body().getValue("inclusion.accepted"))) {
                        vertx.eventBus().send("access.point.auth", headerSGTIN, new Handler<AsyncResult<Message<Boolean>>>() {
                            @Override
                            public void handle(AsyncResult<Message<Boolean>> response) {
                                // A failed auth call or a FALSE body rejects the request with 502
                                // and counts it as an unknown SGTIN.
                                if (response.failed() || response.result().body() == Boolean.FALSE) {
                                    handshake.complete(502);
                                    rejectedBecauseOfUnknownSGTIN++;
                                    logger.debug("AP {}: Access Point was rejected because it is unknown to this server", headerSGTIN);
                                }
                                else {
                                    // The upgrade is accepted before the socket is registered and
                                    // its handlers are installed.
                                    handshake.complete(101);
                                    handleConnectionRequest(ws, headerSGTIN);
                                }
                            }
                        });
                    }
                    else {
                        // This rejection path does not increase either counter.
                        logger.info("AP {}: Access Point was rejected because it is not loaded but in DB", headerSGTIN);
                        handshake.complete(502);
                    }
                }
            });
        }
    }

    @Override
    public boolean isOpened() {
        // Reflects the last bind result or close(), not whether any Access Point is connected.
        return serverStarted;
    }

    @Override
    public void close() throws Exception {
        server.close();
        // Cleared right after close() is requested, without waiting for it to complete.
        serverStarted = false;
    }

    @Override
    public void open() throws Exception {
        // start() only installs a new comm device and another open consumer; the server listens
        // again only when a later "access.point.connector.open" message runs postDeployment().
        if (!serverStarted){
            start();
            shutdownInProgress = false;
        }
    }
}
