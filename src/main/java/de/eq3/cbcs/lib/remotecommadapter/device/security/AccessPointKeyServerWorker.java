package de.eq3.cbcs.lib.remotecommadapter.device.security;

import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.server.core.vertx.KeyServerWorker;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerOperation;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;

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
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

/**
 * Responsible for answering Access Point inclusion and retrieving the Access Point specific key from
 * Key-Server. The actual access is initiated here. The answer is processed in
 * the observer method. Also Access Point keys that already exist can be locally answered without
 * a call to Key-Server. 
 */
public class AccessPointKeyServerWorker extends AbstractVerticle implements Observer, Handler<Message<JsonObject>> {

    static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointKeyServerWorker.class);

    /**
     * Maps the hex SGTIN of a connected Access Point to the event bus address that accept frames
     * are sent to.
     */
    private LocalMap<String, String> accessPointLookup;

    /**
     * Read once at class load. In this class the URL and interval only appear in a log line.
     */
    private static String fwUpdateURL = ServiceProperties.get("IPServices.Firmware.Update.URL", "undefined");
    private static int fwCheckInterval = ServiceProperties.getInt("IPServices.Firmware.Update.Interval", 12);
    private static SecureRandom random = new SecureRandom();
    /**
     * The same shared map name as in AccessPointAuthorisationHandler, so keys loaded here make the
     * SGTIN known there.
     */
    private LocalMap<String, byte[]> sgtinLocalKeyMap; // Map for sgtin-specific local key

    /**
     * True only for the LOCAL and KEYSERVER_LOCAL modes. It enables answering inclusion without a
     * Key-Server call.
     */
    private boolean localKeyMode = false;

    /**
     * Used to wrap the WebSocket key for the cloud-ready RFD, and in the local path to unwrap and
     * check it again.
     */
    private byte[] keyCrrfd;

    @Override public void start() throws Exception {
        super.start();

        if (ServiceProperties.has("Crrfd.Key")) {
            keyCrrfd = ByteArrayUtils.getBytes(ServiceProperties.get("Crrfd.Key"));
        } else {
            keyCrrfd = KeyServerWorker.DUMMY_AP_MASTER_KEY;
        }

        sgtinLocalKeyMap = vertx.sharedData().getLocalMap("devicemanagment.hmip.devices.keys");
        vertx.eventBus().consumer("access.point.connection.request", this);
        accessPointLookup = vertx.sharedData().getLocalMap("access.points.connected.sgtin.handlerid");

        String keyServerMode = ServiceProperties.get("KeyServer.Mode", "KEYSERVER");
        if (keyServerMode.equals("LOCAL") || keyServerMode.equals("KEYSERVER_LOCAL")) {
            String mappingFile = ServiceProperties.get("SGTIN.LocalKey.MappingFile");
            // With no mapping file set, SGTINLocalKey.map is read from the system class path. If
            // neither exists, local key mode still turns on with an empty map.
            if (mappingFile.isEmpty()) {
                InputStream is = ClassLoader.getSystemClassLoader().getResourceAsStream("SGTINLocalKey.map");
                if (is != null) {
                    initializeSGTINLocalKeyMap(is);
                } else {
                    logger.debug("Local key map is undefined, start with empty list");
                }
            } else {
                initializeSGTINLocalKeyMap(mappingFile);
            }
            // This is set even when no keys were loaded. An empty map then sends every request to
            // the Key-Server.
            localKeyMode = true;
        }
    }

    /**
     * Keys are stored exactly as written in the file. Lookups use getHexString of the SGTIN bytes,
     * so file keys must be in that form. Values are converted with ByteArrayUtils.getBytes.
     */
    private void initializeSGTINLocalKeyMap(InputStream is) {

        Properties props = new Properties();
        // Closes the stream on every path, including a FileInputStream opened by the String
        // overload.
        try (is) {
            props.load(is);
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                String sgtin = (String)entry.getKey();
                String keyString = (String)entry.getValue();
                byte[] key = ByteArrayUtils.getBytes(keyString);
                sgtinLocalKeyMap.put(sgtin, key);
            }
        } catch (IOException e) {
            logger.debug("Error reading mapping/properties file");
        }
    }

    private void initializeSGTINLocalKeyMap(String mappingFile) {

        File f = new File(mappingFile);
        // An unreadable or missing file is only logged, and the map keeps whatever it held before.
        if (f.canRead()) {
            try {
                initializeSGTINLocalKeyMap(new FileInputStream(f));
            } catch (FileNotFoundException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Can't find file " + mappingFile);
                }
            }
        }
        else {
            logger.debug("Cannot read " + mappingFile);
        }
    }

    /**
     * Wraps the WebSocket key for an including Access Point. It answers locally when a local key
     * exists; otherwise it asks the Key-Server, and the reply arrives later in update.
     */
    @Override public void handle(final Message<JsonObject> params) {

        final byte[] oneTimeKey;
        final byte[] nonceHAP;
        final byte[] micJD;
        final byte[] sgtinJD;
        final byte[] sgtinRFD;
        final byte[] nonceRFD;
        final byte[] webSocketKey;

        try {
            webSocketKey = params.body().getBinary("ENC_WSK");
            oneTimeKey = params.body().getBinary("inclusion.otk");
            nonceHAP = params.body().getBinary("inclusion.nonce.jd");
            micJD = params.body().getBinary("inclusion.mic.jd");
            sgtinJD = params.body().getBinary("inclusion.joining.device.id");
            sgtinRFD = params.body().getBinary("SGTIN");
            nonceRFD = params.body().getBinary("inclusion.nonce.ap");

            final String sgtinJoiningDevice = ByteArrayUtils.getHexString(sgtinJD);

            if (logger.isTraceEnabled()) {
                logger.trace("@AccessPointKeyServerWorker");
                logger.trace("Nonce (AP)      : " + ByteArrayUtils.getHexString(nonceHAP));
                logger.trace("MIC (AP)        : " + ByteArrayUtils.getHexString(micJD));
                logger.trace("SGTIN (AP)      : " + sgtinJoiningDevice);
                logger.trace("SGTIN (crRFD)   : " + ByteArrayUtils.getHexString(sgtinRFD));
                logger.trace("Nonce (crRFD)   : " + ByteArrayUtils.getHexString(nonceRFD));
            }

            // First layer: the WebSocket key is encrypted under the one-time key with the AP
            // nonce. The MIC covers the same plaintext.
            byte[] otkEncWskRFD = CbcMacAes.encryptOrDecrypt(oneTimeKey, webSocketKey, nonceHAP);
            byte[] otkEncWskMIC = CbcMacAes.calculateMIC(oneTimeKey, webSocketKey, nonceHAP);

            if (logger.isTraceEnabled()) {
                logger.trace("WSK-OTK         : " + ByteArrayUtils.getHexString(otkEncWskRFD));
                logger.trace("WSK-OTK MIC     : " + ByteArrayUtils.getHexString(otkEncWskMIC));
            }
          
            // Cloud ready RFD
            byte[] rfdEncWsk = CbcMacAes.encryptOrDecrypt(keyCrrfd, otkEncWskRFD,  nonceRFD);
            // Second layer: the OTK-encrypted key is wrapped again with the crRFD key under the
            // crRFD nonce. The local path reverses this before re-wrapping with the AP key.
            byte[] rfdEncWskMIC = CbcMacAes.calculateMIC(keyCrrfd, otkEncWskRFD, nonceRFD);

            // The local path needs both local key mode and an entry for this SGTIN. Without an
            // entry, even LOCAL mode calls the Key-Server.
            if (localKeyMode && sgtinLocalKeyMap.get(ByteArrayUtils.getHexString(sgtinJD)) != null) { 
                logger.debug("AP {}: using local key", sgtinJoiningDevice);
                handleLocalKeyServerRequest(oneTimeKey, nonceHAP, micJD, sgtinJD, sgtinRFD, nonceRFD, otkEncWskMIC, rfdEncWsk, rfdEncWskMIC);

            } else {
                logger.debug("AP {}: calling KeyServer gateway service", sgtinJoiningDevice);

                int manufacturerVersion = 0; // FIXME: check what to do with that?

                // The crRFD SGTIN is passed as a hex string and becomes the access point id.
                // update converts it back to bytes.
                InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO(ByteArrayUtils.getHexString(sgtinRFD),
                        sgtinJD, nonceHAP, micJD, rfdEncWskMIC, rfdEncWsk, otkEncWskMIC, oneTimeKey, nonceRFD,
                        new byte[3],new byte[3],Byte.valueOf("0"),manufacturerVersion,1);
                // This worker is the observer, so the Key-Server result is handled in update.
                KeyServerOperation keyServerOperation = new KeyServerOperation(vertx, this);

                keyServerOperation.execute(requestDTO.getAccessPointId(), requestDTO.getAccessPointNonce(),
                        requestDTO.getJoiningDeviceSgtin(),requestDTO.getJoiningDeviceNonce(),
                        requestDTO.getJoiningDeviceMic(),requestDTO.getEncryptedNetworkKey(),
                        requestDTO.getNetworkKeyMic(), requestDTO.getManufacturerFirmwareVersion(), requestDTO);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Observer method. Called after an inclusion has been observed by the KeyServerOperation class.
     *
     * @param o Observable
     * @param arg Information that a connection to the KeyServer was established and data was received. The
     * {@link KeyServerReplyAndInclusionDataContainer} of type Object should be of the form:
     * <pre>
     * <tt>{
     *  "companySGTIN" : "d0a1cbab62", // 5 bytes
     *  "jdSGTIN" : "000421310cd4",
     *  "jdEncNWK": "1c80ebf591b29b2bd55c933a631a847b82ed5be1e5eb2f3c",
     *  "jdEncNWKMIC": "fd807b37",
     *  "nonceKS": "000000000290dc1f35000000"
     * }</tt>
     * </pre>
     */
    @SuppressWarnings("unchecked") @Override public void update(Observable o, Object arg) {

        KeyServerReplyAndInclusionDataContainer container = (KeyServerReplyAndInclusionDataContainer) arg;
        JsonObject keyServerReply = container.getKeyServerReply();

        // All three fields are checked, and a single missing one counts as a rejection.
        boolean noKeyServerData = keyServerReply.getString("jdEncNWK") == null | keyServerReply.getString("jdEncNWKMIC") == null | keyServerReply.getString("nonceKS") == null;

        if (noKeyServerData) {
            String jdID = ByteArrayUtils.getHexString(container.getInclusionRequest().getJoiningDeviceSgtin());

            if (jdID != null) {
                JsonObject jsonMsg = new JsonObject();
                jsonMsg.put("AccessPointId", jdID);

                // A rejected AP gets no accept frame. The watchdog is asked to delete its entry
                // instead.
                vertx.eventBus()
                    .send("access.point.watchdog.delete", jsonMsg);

                logger.debug("AP {}: connection was closed by server, because Access Point was rejected by KeyServer", jdID);
            }
        } else {

            final byte[] ksEncWsk = ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWK"));
            final byte[] ksEncWskMIC = ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWKMIC"));
            final byte[] nonceKS = ByteArrayUtils.getBytes(keyServerReply.getString("nonceKS"));

            InclusionKeyServerRequestDTO requestDTO = container.getInclusionRequest();

            final byte[] oneTimeKey = requestDTO.getOneTimeKey();      // otk
            final byte[] sgtinJD = requestDTO.getJoiningDeviceSgtin(); // apSGTIN
            // The access point id carries the crRFD SGTIN as hex (set in handle), so it is
            // converted back here.
            final byte[] sgtinRFD = ByteArrayUtils.getBytes(requestDTO.getAccessPointId());  // crrfdSGTIN
            final byte[] otkEncWskMIC = requestDTO.getOneTimeKeyMic(); // oneTimeMIC

            handleAccessPointConnectionAccept(oneTimeKey, sgtinJD, sgtinRFD, otkEncWskMIC, nonceKS, ksEncWsk, ksEncWskMIC);
        }
    }

    /**
     * A local version to retrieve the AP specific key. The key is looked for and the other
     * steps are then performed locally: first authentication of the AP is performed by checking calculated
     * AP-MIC against AP-MIC as in original message (parameter micJD) (corresponds to keyServerOperation in KeyServerWorker).
     * Cloud-ready RFD authentication works same way. Both cases abort the operation without packet forwarding
     * to Access Point. Afterwards we do the encryption based on decrypted input packet. Then we forward the encrypted
     * data.
     *
     * @param otkEncWskMIC - One-time kee encrypted Access-Point key mic
     * @param ksEncWsk - Access Point key encrypted Access Point key (this is the relevant Access Point key)
     * @param ksEncWskMIC - Access Point key encrypted Access Point key mic (this is the relevant Access Point key mic)
     * @param sgtinJD Access Point SGTIN
     * @param sgtinRFD Cloud-Ready RF Device SGTIN
     * @param oneTimeKey One-time AES128 key (corresponds to otk here and oneTimeKey in AP handler)
     * @param nonceHAP - AP nonce
     * @param micJD - AP MIC
     * @param rfdEncWskMIC - Cloud-ready RFD key encrypted Access point key
     * @param rfdEncWsk - Cloud-ready RFD key encrypted Access Point key
     * @param nonceRFD - Cloud-Ready RFD nonce
     */
    private void handleLocalKeyServerRequest(final byte[] oneTimeKey, final byte[] nonceHAP, final byte[] micJD,
            final byte[] sgtinJD, final byte[] sgtinRFD, final byte[] nonceRFD, final byte[] otkEncWskMIC,
            final byte[] rfdEncWsk, final byte[] rfdEncWskMIC) throws InvalidParameterLengthException {

        final String jdSGTINStr = ByteArrayUtils.getHexString(sgtinJD);

        // handle only calls this when an entry exists, so the fallback applies only if the entry
        // vanished in between.
        byte[] accessPointKey = sgtinLocalKeyMap.get(jdSGTINStr);
        if(accessPointKey==null){
            accessPointKey= KeyServerWorker.DUMMY_AP_MASTER_KEY;
        }

        // Access Point authentication
        byte[] calculatdMICJD = CbcMacAes.calculateMIC(accessPointKey, sgtinJD, nonceHAP);

        if (logger.isTraceEnabled()) {
            logger.trace("Calc MIC (AP)   : " + ByteArrayUtils.getHexString(calculatdMICJD));
        }

        // On a mismatch nothing is sent to the AP and the watchdog is not told. The request simply
        // ends.
        if (!Arrays.equals(calculatdMICJD, micJD)) {
            if (logger.isDebugEnabled()) {  
                logger.debug("AP {}: Access Point has not the expected key, authetication failed", jdSGTINStr);
            }
            return;
        }

        // The Cloud-ready RFD authentication
        byte[] otkEncWskKS = CbcMacAes.encryptOrDecrypt(keyCrrfd, rfdEncWsk,  nonceRFD);
        byte[] calculatedRfdEncWskMIC = CbcMacAes.calculateMIC(keyCrrfd, otkEncWskKS, nonceRFD);

        if (!Arrays.equals(calculatedRfdEncWskMIC, rfdEncWskMIC)) {
            if (logger.isDebugEnabled()) {
                logger.debug("AP {}: Cloud ready RFD has not the expected key, authetication failed", jdSGTINStr);
            }
            return;
        }

        // 13 bytes to match the NONCE_KS field of the accept frame.
        final byte[] nonceKS = generateRandomBytes(13);

        // This re-wraps the OTK-encrypted key with the AP key, the same shape a Key-Server reply
        // has, so both paths share the accept step.
        final byte[] ksEncWsk = CbcMacAes.encryptOrDecrypt(accessPointKey, otkEncWskKS,  nonceKS);
        final byte[] ksEncWskMIC = CbcMacAes.calculateMIC(accessPointKey, otkEncWskKS, nonceKS);

        if (logger.isTraceEnabled()) {
            logger.trace("WSK-APK         : " + ByteArrayUtils.getHexString(ksEncWsk));
            logger.trace("WSK-APK MIC     : " + ByteArrayUtils.getHexString(ksEncWskMIC));
        }

        handleAccessPointConnectionAccept(oneTimeKey, sgtinJD, sgtinRFD, otkEncWskMIC, nonceKS, ksEncWsk, ksEncWskMIC);
    }

    /**
     * Send accept (index message) in this format to AP:
     * <br>
     * <tt>Accept= prefix[4B]|JD_SGTIN[6B]|JD_ENC_WSK[16B]|JD_ENC_WSK_MIC[4B]|COMP_SGTIN[5B]|NONCE_KS[13B]|const0x00[1B]|OTK_ENC_WSK[16B]|OTK_ENC_WSK_MIC[4B]|padding[1B]</tt>
     * <br>
     * This is an Access Point connection accept.
     *
     * @param oneTimeKey - One-Time AES128 key (otk in local case)
     * @param sgtinJD - Access Point SGTIN
     * @param sgtinRFD - Cloud-Ready RFD SGTIN (also serve as sender of accept).
     * @param otkEncWskMIC - One time key encrypted WebSocket key MIC (otkEncWskMIC in remote case)
     * @param nonceKS - Nonce returned by Key-Server (or generated locally)
     * @param ksEncWsk - Access Point specific key encrypted with One-time Key
     * @param ksEncWskMIC - Access Point specific key encrypted with One-time Key MIC
     */
    private void handleAccessPointConnectionAccept(final byte[] oneTimeKey, final byte[] sgtinJD,
            final byte[] sgtinRFD, final byte[] otkEncWskMIC, final byte[] nonceKS,
            final byte[] ksEncWsk, final byte[] ksEncWskMIC) {

        final String jdSGTINStr = ByteArrayUtils.getHexString(sgtinJD);
   
        AccessPointFrameFactory frameFactory = new AccessPointFrameFactory();

        byte[] frame = frameFactory.createAccessPointAcceptFrame(sgtinJD,ksEncWsk,ksEncWskMIC,nonceKS,otkEncWskMIC,oneTimeKey, sgtinRFD);
        String handlerId = accessPointLookup.get(jdSGTINStr);

        // If the AP disconnected while the key was being fetched, the accept frame is dropped
        // without notice.
        if (handlerId == null) {
            return; // disconnected meanwhile
        }
        // The handler id is an event bus address, and the frame goes to it as a Buffer.
        vertx.eventBus().send(handlerId, Buffer.buffer(frame));
        logger.info("AP {}: send AccessPointConnectionAccept to device", jdSGTINStr);
        logger.debug("AP {}: send device URL of firmware update server ({}), which should be checked each {} hours", jdSGTINStr, fwUpdateURL, fwCheckInterval);
    } 

    /**
     * Generates random bytes with the given length.
     * @param length int number of bytes
     * @return byte[]
     */
    private byte[] generateRandomBytes(int length) {

        byte[] ivBytes = new byte[length];
        random.nextBytes(ivBytes);

        return ivBytes;
    }
}
