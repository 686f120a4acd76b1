/*
 * Answers inclusion key-server requests arriving on an event bus address. For each joining device
 * it either builds the network key reply itself from locally held keys, or hands the request to a
 * KeyServerOperation that later calls update with the remote reply. start must run first: it
 * registers the consumer, binds the shared SGTIN-to-key and SGTIN-to-handler maps, and in the two
 * local modes fills the key map from a properties file. The local path unwraps the network key
 * with the access point key, checks its MIC, and re-encrypts it under the device key with a fresh
 * random nonce. The remote path drops repeat requests per device for five seconds and, on a
 * complete reply, sends an accept frame to the device's handler. Rejected inclusions send a delete
 * message to the watchdog address.
 */
package de.eq3.cbcs.lib.remotecommadapter.device.security;

import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerResponseDTO;
import de.eq3.cbcs.server.core.vertx.handler.RouterInitHandler;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerOperation;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.util.core.ServicePropertyHelper;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

/**
 * Handles inclusion key server requests, either locally or through a KeyServerOperation.
 * Attached as an observer of a KeyServerOperation, to get the feedback if
 * the operation has succeeded or not.
 */
public class RouterKeyServerWorker extends AbstractVerticle implements Observer, Handler<Message<JsonObject>> {

    /**
     * Timeout for an inclusion key-server request (milliseconds).
     */
    public static final long KEY_SERVER_REQUEST_TIMEOUT = 5000;

    ///CHECKSTYLE:OFF
    public static byte[] DUMMY_AP_MASTER_KEY = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00,
        0x00, 0x00, 0x00, 0x00 };

    /**
     * Used only in the debug log after an accept frame is sent, together with fwCheckInterval.
     */
    private static String fwUpdateURL = ServiceProperties.get("IPServices.Firmware.Update.URL", "undefined");
    private static int fwCheckInterval = ServiceProperties.getInt("IPServices.Firmware.Update.Interval", 12);
    /**
     * Shared map from a joining device SGTIN hex string to the event bus address its frames are
     * sent to; a missing entry means the accept frame is dropped.
     */
    private LocalMap<String, String> accessPointLookup;
    /**
     * Shared map from an SGTIN hex string to key bytes, filled from the mapping file; handle also
     * looks up access point ids in it.
     */
    private LocalMap<String, byte[]> sgtinLocalKeyMap;

    static IEQ3Logger logger = EQ3LoggerFactory.getLogger(RouterKeyServerWorker.class);
    /**
     * Supplies the 4-byte key-server nonce for each locally answered request.
     */
    private final SecureRandom r = new SecureRandom();

    /**
     * SGTIN hex to the millis of its last remote request; update removes the entry, and handle
     * uses it to drop repeats inside KEY_SERVER_REQUEST_TIMEOUT.
     */
    private final Map<String, Long> keyServerRequestTimestamps = new HashMap<>();

    private String sgtinCrrfd;
    /**
     * Byte form of sgtinCrrfd, converted once in start and passed as the last argument of every
     * accept frame.
     */
    private byte[] sgtinCrrfdBytes;
    ///CHECKSTYLE:ON

    /**
     * Registers the event bus consumer and checks the key server configuration.
     */
    @Override
    public void start() throws Exception {
        super.start();

        // This verticle is itself the handler, so every message body on this address goes to
        // handle.
        vertx.eventBus().consumer("keyserver.out.hmip.router", this);

        logger.debug("KeyServerMockWorker started");

        sgtinLocalKeyMap = vertx.sharedData().getLocalMap("devicemanagment.hmip.devices.keys");

        sgtinCrrfd = ServiceProperties.get("Crrfd.SGTIN", "3014F711A000050000000000");
        sgtinCrrfdBytes = ByteArrayUtils.getBytes(sgtinCrrfd);
        // Read in handleAccessPointConnectionAccept to find where to send the accept frame.
        accessPointLookup = vertx.sharedData().getLocalMap("access.points.connected.sgtin.handlerid");

        // Only three mode values are recognised; any other value skips all configuration checks
        // here, and handle then treats it as remote.
        String keyServerMode = ServiceProperties.get("KeyServer.Mode", "KEYSERVER");
        if (keyServerMode.equals("LOCAL")) {
            // Load Network Key
            String networkKey = null;
            try {
                networkKey = ServicePropertyHelper.get("Network.Key", "Network.Key.File", "");
            } catch (IOException e) {
                networkKey = null;
            }
            // A missing, unreadable or wrong-length key is only logged; startup continues and the
            // key is read again for every local request.
            if ((networkKey == null) || (networkKey.length() != 32)) {
                logger.error("Missing key server configuration parameter (Network.Key) for mode: " + keyServerMode);
            }

            // try the property in the configuration file
            String mappingFile = ServiceProperties.get("SGTIN.LocalKey.MappingFile");
            // An empty property falls back to a classpath resource; if that is absent too, the key
            // map keeps whatever it already holds.
            if (mappingFile.isEmpty()) {
                // then try the SGTINLocalKey.map from classPath
                InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream("SGTINLocalKey.map");
                if ((is != null)) {
                    initializeSGTINLocalKeyMap(is);
                }
            } else {
                initializeSGTINLocalKeyMap(mappingFile);
            }
        } else if (keyServerMode.equals("KEYSERVER_LOCAL")) {
            // Load Network Key
            String networkKey = null;
            try {
                networkKey = ServicePropertyHelper.get("Network.Key", "Network.Key.File", "");
            } catch (IOException e) {
                networkKey = null;
            }
            if ((networkKey == null) || (networkKey.length() != 32)) {
                logger.error("Missing key server configuration parameter (Network.Key) for  mode: " + keyServerMode);
            }
            // Load KeyServer.Gateway.URL
            String frontendServer = ServiceProperties.get("KeyServer.Gateway.URL", "keygateway.example");
            if ((frontendServer == null) || frontendServer.isEmpty()) {
                logger.error("Missing key server configuration parameter (KeyServer.Gateway.URL) for mode: "
                        + keyServerMode);
            }

            // try the property in the configuration file
            String mappingFile = ServiceProperties.get("SGTIN.LocalKey.MappingFile");
            if (mappingFile.isEmpty()) {
                // then try the SGTINLocalKey.map from classPath
                InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream("SGTINLocalKey.map");
                if ((is != null)) {
                    initializeSGTINLocalKeyMap(is);
                }
            } else {
                initializeSGTINLocalKeyMap(mappingFile);
            }
        } else if (keyServerMode.equals("KEYSERVER")) {
            // Load KeyServer.Gateway.URL
            String frontendServer = ServiceProperties.get("KeyServer.Gateway.URL", "keygateway.example");
            // KEYSERVER mode needs only the gateway URL and loads no local keys.
            if ((frontendServer == null) || frontendServer.isEmpty()) {
                logger.error("Missing key server configuration parameter (KeyServer.Gateway.URL) for mode: "
                        + keyServerMode);
            }
        }
    }

    /**
     * Each property name is an SGTIN and each value a hex key; try-with-resources closes the
     * stream. Because entries are put only after load returns, a read failure adds nothing, while
     * a successful load overwrites existing entries with the same SGTIN.
     */
    private void initializeSGTINLocalKeyMap(InputStream is) {
        Properties props = new Properties();

        try (is) {
            props.load(is);

            for (Map.Entry<Object, Object> entry: props.entrySet()) {
                String sgtin = (String) entry.getKey();
                String keyString = (String) entry.getValue();

                byte[] key = ByteArrayUtils.getBytes(keyString);

                sgtinLocalKeyMap.put(sgtin, key);
            }
        } catch (IOException e) {
            logger.debug("Error reading mapping/properties file");
        }
    }

    private void initializeSGTINLocalKeyMap(String mappingFile) {
        File f = new File(mappingFile);

        // A missing or unreadable file is only logged; FileNotFoundException is reached only if
        // the file disappears between this check and the open.
        if (f.canRead()) {
            try {
                initializeSGTINLocalKeyMap(new FileInputStream(f));
            } catch (FileNotFoundException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Can't find file " + mappingFile);
                }
            }
        } else {
            logger.debug("Cannot read " + mappingFile);
        }
    }

    /**
     * Handles an inclusion key server request, either with locally known keys or by
     * starting a KeyServerOperation.
     */
    @Override
    public void handle(Message<JsonObject> message) {
        InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO();
        requestDTO.init(message.body());

        // The mode is read for every message, not taken from start.
        String keyServerMode = ServiceProperties.get("KeyServer.Mode", "KEYSERVER");
        boolean localKeyProcedure = false;
        boolean localAccessPointKey = false;

        // Decides between local and remote handling. In KEYSERVER_LOCAL a request with a 16-byte
        // device key goes local; otherwise an SGTIN found in the key map goes local with
        // localAccessPointKey set; anything else goes to the key server.
        if (keyServerMode.equals("LOCAL")) {
            localKeyProcedure = true;
        } else if (keyServerMode.equals("KEYSERVER_LOCAL")) {
            // Check if device has a device key received from the App or configured locally
            String jdSGTINStr = ByteArrayUtils.getHexString(requestDTO.getJoiningDeviceSgtin());
            if ((requestDTO.getJoiningDeviceKey() != null) && (requestDTO.getJoiningDeviceKey().length == 16)) {
                localKeyProcedure = true;
            } else if (sgtinLocalKeyMap.get(jdSGTINStr) != null) {
                localKeyProcedure = true;
                localAccessPointKey = true;
            }
        }

        // Generate string out of joining device SGTIN
        String jdSGTINStr = ByteArrayUtils.getHexString(requestDTO.getJoiningDeviceSgtin());

        if (!localKeyProcedure) {

            long currentMillis = System.currentTimeMillis();
            Long lastRequested = keyServerRequestTimestamps.get(jdSGTINStr);

            // Example: last request at 1000 ms. At 5500 ms, 6000 > 5500, so the request is dropped
            // without any reply. At 6000 ms it proceeds and the timestamp is replaced.
            if ((lastRequested != null) && ((lastRequested + KEY_SERVER_REQUEST_TIMEOUT) > currentMillis)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "AP {}: The inclusion for device {} is already in progress {}, skip this inclusion request",
                            requestDTO.getAccessPointId(), jdSGTINStr, lastRequested);
                }
                return;
            }

            if (logger.isDebugEnabled() && (lastRequested != null)) {
                logger.debug(
                        "AP {}: The inclusion for device {} is already in progress {}, but the timestamp is expired",
                        requestDTO.getAccessPointId(), jdSGTINStr, lastRequested);
            }
            // Recorded before execute so a repeat arriving while the operation runs is dropped;
            // update clears it.
            keyServerRequestTimestamps.put(jdSGTINStr, currentMillis);

            // Passing this registers the worker as observer, so the operation's result comes back
            // through update.
            KeyServerOperation keyServerOperation = new KeyServerOperation(vertx, this);
            keyServerOperation.execute(requestDTO.getAccessPointId(), requestDTO.getAccessPointNonce(),
                    requestDTO.getJoiningDeviceSgtin(), requestDTO.getJoiningDeviceNonce(),
                    requestDTO.getJoiningDeviceMic(), requestDTO.getEncryptedNetworkKey(), requestDTO.getNetworkKeyMic(),
                    requestDTO.getManufacturerFirmwareVersion(), requestDTO);
        } else {
            byte[] deviceKey = sgtinLocalKeyMap.get(jdSGTINStr);
            // A 16-byte key carried in the request takes precedence over the mapped one.
            if ((requestDTO.getJoiningDeviceKey() != null) && (requestDTO.getJoiningDeviceKey().length == 16)) {
                deviceKey = requestDTO.getJoiningDeviceKey();
            }

            if (deviceKey == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("AP {}: Inclusion {}: Step 3 KeyServerWorker cancel (Could not find key)",
                            requestDTO.getAccessPointId(), jdSGTINStr);
                }

                sendKeyServerNAK(requestDTO);

                return;
            }
            // Looked up by access point id in the same map used for device SGTINs.
            byte[] accessPointKey = sgtinLocalKeyMap.get(requestDTO.getAccessPointId());

            // Load Network Key
            String configuredNetworkKey = null;
            try {
                configuredNetworkKey = ServicePropertyHelper.get("Network.Key", "Network.Key.File", "");
            } catch (IOException e) {
                configuredNetworkKey = null;
            }
            // Check if Network.Key was configured
            if (!localAccessPointKey && ((configuredNetworkKey != null) && !configuredNetworkKey.isEmpty())) {
                accessPointKey = DUMMY_AP_MASTER_KEY;
            }

            if (accessPointKey == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("AP {}: Inclusion {}: Step 3 KeyServerWorker cancel (Could not find AP key)",
                            requestDTO.getAccessPointId(), jdSGTINStr);
                }

                sendKeyServerNAK(requestDTO);

                return;
            }

            handleLocalKeyServerRequest(requestDTO, jdSGTINStr, deviceKey, accessPointKey);
        }
    }

    /**
     * Puts the joining device SGTIN hex under AccessPointId and sends it to the watchdog delete
     * address; nothing is sent if the hex conversion returns null.
     */
    private void sendKeyServerNAK(InclusionKeyServerRequestDTO requestDTO) {

        String jdID = ByteArrayUtils.getHexString(requestDTO.getJoiningDeviceSgtin());
        if (jdID != null) {

            JsonObject jsonMsg = new JsonObject();
            jsonMsg.put("AccessPointId", jdID);
            vertx.eventBus().send("access.point.watchdog.delete", jsonMsg);
            logger.debug("AP {}: connection was closed by server, because Access Point was rejected by KeyServer", jdID);
        }
    }

    private void handleLocalKeyServerRequest(InclusionKeyServerRequestDTO requestDTO, String jdSGTINStr, byte[] deviceKey,
            byte[] accessPointKey) {
        byte[] jdEncNWK = new byte[0];
        byte[] jdEncNWKMIC = new byte[0];
        // Four zero bytes until filled with random bytes after the MIC check succeeds.
        byte[] nonceKS = new byte[4];
        try {
            // The first nonce combines the device SGTIN with the access point nonce; the reply
            // uses a second nonce built from nonceKS.
            byte[] nonce = CbcMacAes.getNetworkKeyExchangeNonce(requestDTO.getJoiningDeviceSgtin(),
                    requestDTO.getAccessPointNonce());
            // Recovers the network key encrypted by the access point, using the access point key.
            byte[] otkEncNWK = CbcMacAes.encryptOrDecrypt(accessPointKey, requestDTO.getEncryptedNetworkKey(), nonce);
            byte[] calculatedApEncNWKMIC = CbcMacAes.calculateMIC(accessPointKey, otkEncNWK, nonce);

            // A MIC mismatch means the access point key or data do not match, so the inclusion is
            // rejected before any nonce is generated.
            if (!Arrays.equals(calculatedApEncNWKMIC, requestDTO.getNetworkKeyMic())) {
                if (logger.isDebugEnabled()) {
                    logger.debug("AP {}: Inclusion {}: Step 3 KeyServerMock cancel (wrong AC-ENC-MIC)",
                            requestDTO.getAccessPointId(), jdSGTINStr);
                }

                sendKeyServerNAK(requestDTO);

                return;
            }

            // Fresh random bytes make every local reply use a different nonce, even for the same
            // device and key.
            r.nextBytes(nonceKS);

            nonce = CbcMacAes.getNetworkKeyExchangeNonce(requestDTO.getJoiningDeviceSgtin(), nonceKS);

            // Re-encrypt the network key with the device key
            jdEncNWK = CbcMacAes.encryptOrDecrypt(deviceKey, otkEncNWK, nonce);
            // The MIC is taken over the recovered network key, under the device key and the new
            // nonce.
            jdEncNWKMIC = CbcMacAes.calculateMIC(deviceKey, otkEncNWK, nonce);
            if (logger.isDebugEnabled()) {
                logger.debug("AP {}: Inclusion {}: Step 3 KeyServerMock finished", requestDTO.getAccessPointId(),
                        jdSGTINStr);
            }
        } catch (InvalidParameterLengthException e) {

            // Any wrong-length input to the AES helpers ends here and rejects the inclusion.
            logger.trace("One ore more parameters of the keyserver are invalid", e);
            sendKeyServerNAK(requestDTO);
            return;
        }

        // The last argument is true here and false for remote replies in update.
        InclusionKeyServerResponseDTO responseDTO = new InclusionKeyServerResponseDTO(requestDTO, jdEncNWK, jdEncNWKMIC,
                nonceKS, true);

        // The local path only publishes the response; it never sends the accept frame itself.
        vertx.eventBus().send("keyserver.in.hmip", responseDTO.toJson());
    }

    /**
     * Received from the KeyServerOperation.
     *
     * @param o
     *        Observed object
     * @param arg
     *        Container with the key server reply and the inclusion request
     *
     */
    @Override
    public void update(Observable o, Object arg) {
        // arg must be this container type; anything else throws ClassCastException.
        KeyServerReplyAndInclusionDataContainer container = (KeyServerReplyAndInclusionDataContainer) arg;

        JsonObject keyServerReply = container.getKeyServerReply();

        String jdSGTINStr = ByteArrayUtils.getHexString(container.getInclusionRequest().getJoiningDeviceSgtin());

        // Cleared before checking the reply, so a failed device can be retried at once instead of
        // waiting out the timeout.
        keyServerRequestTimestamps.remove(jdSGTINStr);

        // All three hex fields must be present; if any is missing the inclusion is rejected.
        if ((keyServerReply.getString("jdEncNWK") == null)
                | (keyServerReply.getString("jdEncNWKMIC") == null)
                | (keyServerReply.getString("nonceKS") == null)) {
            new InclusionKeyServerResponseDTO(container.getInclusionRequest());
            sendKeyServerNAK(container.getInclusionRequest());
        } else {
            // Hex strings from the reply become the byte arrays placed in the response.
            byte[] jdEncNWK = ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWK"));
            byte[] jdEncNWKMIC = ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWKMIC"));
            byte[] nonceKS = ByteArrayUtils.getBytes(keyServerReply.getString("nonceKS"));

            InclusionKeyServerResponseDTO responseDTO = new InclusionKeyServerResponseDTO(container.getInclusionRequest(),
                    jdEncNWK, jdEncNWKMIC, nonceKS, false);

            // Only complete remote replies reach the accept frame.
            handleAccessPointConnectionAccept(responseDTO);
        }
    }

    /**
     * Sends the access point accept frame to the joining device.
     *
     * @param responseDTO
     *        Key server response
     */
    private void handleAccessPointConnectionAccept(InclusionKeyServerResponseDTO responseDTO) {

        String jdSGTINStr = ByteArrayUtils.getHexString(responseDTO.getJoiningDeviceSgtin());

        AccessPointFrameFactory frameFactory = new AccessPointFrameFactory();
        // The frame combines the encrypted network key, its MIC, the key-server nonce, the
        // one-time key and its MIC with the configured SGTIN bytes.
        byte[] frame = frameFactory.createAccessPointAcceptFrame(responseDTO.getJoiningDeviceSgtin(),
                responseDTO.getJoiningDeviceEncryptedNetworkKey(), responseDTO.getNetworkKeyMic(),
                responseDTO.getKeyServerNonce(), responseDTO.getOneTimeKeyMic(), responseDTO.getOneTimeKey(),
                sgtinCrrfdBytes);

        // Send frame to device
        String handlerId = accessPointLookup.get(jdSGTINStr);
        // With no handler registered for the SGTIN, the frame is dropped and no reconfiguration
        // follows.
        if (handlerId == null) {
            return; // disconnected meanwhile
        }
        vertx.eventBus().send(handlerId, Buffer.buffer(frame));
        logger.info("AP {}: send AccessPointConnectionAccept to device", jdSGTINStr);
        // Runs only after the frame has been sent.
        RouterInitHandler.reconfigure(vertx, jdSGTINStr);

        // The firmware URL and interval only appear in this log line; they are not part of the
        // frame.
        logger.debug("AP {}: send device URL of firmware update server ({}), which should be checked each {} hours",
                jdSGTINStr, fwUpdateURL, fwCheckInterval);
    }

}
