package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerResponseDTO;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerOperation;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

/**
 * The key server for joining devices ("keyserver.out.hmip", InclusionKeyServerRequestDTO): it answers on
 * "keyserver.in.hmip" with an InclusionKeyServerResponseDTO, accepted with the network key encrypted for the device
 * or refused. With KeyServer.Mode LOCAL it does the key server's work itself: it checks the device's MIC with the device
 * key (from the request, else the local key map "devicemanagment.hmip.devices.keys", else {@link #DUMMY_AP_MASTER_KEY}
 * as the default key), decrypts the network key with the access point's key (local key map, else the default key),
 * checks its MIC and encrypts it for the device under a new 4 byte key server nonce (the CCM nonces as documented in
 * HomeMaticIPTRXRemoteCommAdapter). Otherwise it asks the key server through a {@link KeyServerOperation}.
 */
public class KeyServerWorker extends AbstractVerticle implements Observer {

    /**
     * The access point master key that is used when no key is configured for an access point
     * (and for the central unit when Crrfd.Key is not set).
     */
    public static final byte[] DUMMY_AP_MASTER_KEY = new byte[16];

    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(KeyServerWorker.class);

    private final SecureRandom random = new SecureRandom();
    private LocalMap<String, byte[]> localKeys;

    @Override
    public void start() {
        localKeys = vertx.sharedData().getLocalMap("devicemanagment.hmip.devices.keys");
        vertx.eventBus().<JsonObject>consumer("keyserver.out.hmip", message -> {
            InclusionKeyServerRequestDTO request = new InclusionKeyServerRequestDTO();
            request.init(message.body());
            // Read for every request, so a changed property applies to the next one. Any value but
            // "LOCAL", or none, goes to the key server.
            if (ServiceProperties.get("KeyServer.Mode", "KEYSERVER").equals("LOCAL")) {
                answer(handleLocally(request));
            } else {
                // A new operation per request, with this worker as its observer. The request
                // travels along so update() can answer it.
                new KeyServerOperation(vertx, this).execute(request.getAccessPointId(), request.getAccessPointNonce(),
                        request.getJoiningDeviceSgtin(), request.getJoiningDeviceNonce(), request.getJoiningDeviceMic(),
                        request.getEncryptedNetworkKey(), request.getNetworkKeyMic(), request.getManufacturerFirmwareVersion(), request);
            }
        });
    }

    private InclusionKeyServerResponseDTO handleLocally(InclusionKeyServerRequestDTO request) {
        byte[] sgtin = request.getJoiningDeviceSgtin();
        // Device key order: the key in the request, then the local key map by SGTIN hex string,
        // then the default key.
        byte[] deviceKey = request.getJoiningDeviceKey() != null ? request.getJoiningDeviceKey() : key(ByteArrayUtils.getHexString(sgtin));
        byte[] accessPointKey = key(request.getAccessPointId());
        try {
            // First check: the device's MIC over its SGTIN, under the nonce from the SGTIN and the
            // device's nonce, must match with the device key.
            byte[] nonce = CbcMacAes.getNetworkKeyExchangeNonce(sgtin, request.getJoiningDeviceNonce());
            if (Arrays.equals(CbcMacAes.calculateMIC(deviceKey, sgtin, nonce), request.getJoiningDeviceMic())) {
                nonce = CbcMacAes.getNetworkKeyExchangeNonce(sgtin, request.getAccessPointNonce());
                // The network key comes encrypted with the access point's key under the access
                // point's nonce. Its MIC is checked only after decrypting.
                byte[] networkKey = CbcMacAes.encryptOrDecrypt(accessPointKey, request.getEncryptedNetworkKey(), nonce);
                if (Arrays.equals(CbcMacAes.calculateMIC(accessPointKey, networkKey, nonce), request.getNetworkKeyMic())) {
                    // A new random 4 byte nonce for each answer. It goes back in the response so
                    // the device can build the same nonce.
                    byte[] nonceKS = new byte[4];
                    random.nextBytes(nonceKS);
                    nonce = CbcMacAes.getNetworkKeyExchangeNonce(sgtin, nonceKS);
                    return new InclusionKeyServerResponseDTO(request, CbcMacAes.encryptOrDecrypt(deviceKey, networkKey, nonce),
                            CbcMacAes.calculateMIC(deviceKey, networkKey, nonce), nonceKS, true);
                }
            }
        } catch (InvalidParameterLengthException e) {
            logger.debug("Inclusion of {}: {}", ByteArrayUtils.getHexString(sgtin), e.getMessage());
        }
        // Reached on any MIC mismatch or length error: a refusal built from the request alone.
        return new InclusionKeyServerResponseDTO(request);
    }

    private byte[] key(String sgtin) {
        byte[] key = localKeys.get(sgtin);
        return key != null ? key : DUMMY_AP_MASTER_KEY;
    }

    /** The key server's reply (KeyServerOperation): an accept with its key data, a refusal without. */
    @Override
    public void update(Observable o, Object arg) {
        KeyServerReplyAndInclusionDataContainer container = (KeyServerReplyAndInclusionDataContainer) arg;
        JsonObject reply = container.getKeyServerReply();
        // If any of the three values is missing, the key server's reply counts as a refusal.
        if (reply.getString("jdEncNWK") == null || reply.getString("jdEncNWKMIC") == null || reply.getString("nonceKS") == null) {
            answer(new InclusionKeyServerResponseDTO(container.getInclusionRequest()));
        } else {
            answer(new InclusionKeyServerResponseDTO(container.getInclusionRequest(), ByteArrayUtils.getBytes(reply.getString("jdEncNWK")),
                    ByteArrayUtils.getBytes(reply.getString("jdEncNWKMIC")), ByteArrayUtils.getBytes(reply.getString("nonceKS")), false));
        }
    }

    private void answer(InclusionKeyServerResponseDTO response) {
        // A point-to-point send: only one consumer of "keyserver.in.hmip" gets each answer.
        vertx.eventBus().send("keyserver.in.hmip", response.toJson());
    }
}
