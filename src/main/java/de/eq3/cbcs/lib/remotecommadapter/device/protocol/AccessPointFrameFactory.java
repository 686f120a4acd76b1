package de.eq3.cbcs.lib.remotecommadapter.device.protocol;

import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The frames between the server and an access point (HAP), one frame per binary WebSocket message:
 * <pre>
 * [0] frame type | [1..12] SGTIN | [13..16] security counter (big endian) | [17..20] MIC | [21..] payload
 * </pre>
 * The SGTIN is the access point's in both directions, but in the connection accept, where its sender, the crRFD,
 * puts its own. Types: 1 connection request, 2 connection accept, 3 connection confirm, 4 key press, 5 firmware info,
 * 6 firmware update, 32 ping, 34 pong, 48 configuration, 50 router configuration, 54 close, 255 protocol frame
 * (coprocessor messages, see HomeMaticIPTRXRemoteCommAdapter).
 * <p>
 * Encrypted frames carry the AES-CCM encrypted payload ({@code CbcMacAes} with the WebSocket key) and the MIC of the
 * plain payload. Nonce: frame type | last 4 bytes of the sender's SGTIN | last 4 bytes of the receiver's SGTIN |
 * security counter, where the two SGTINs are the access point's and the crRFD's. Each side counts its frames; a
 * receiver drops a frame whose counter is not above the last one. Plain frames carry {@link #NOMIC}.
 * <p>
 * Payloads: 1 (plain) the access point's nonce (13) | its MIC (4) = calculateMIC(access point key, SGTIN, nonce);
 * 2 (plain) see {@link #createAccessPointAcceptFrame}; 3 and 5 see AccessPointFirmwareParser; 4 [0] the key;
 * 32 {@link #createPINGPayload}; 34 (plain) the payload of the ping it answers; 54 the seconds (2) until a router
 * connects again. 48 (configuration of a router, AccessPointMessageDispatcher), asked: 0x73 (its parameter
 * descriptions), 0x64 0x2A (all values), 0x44 | values (set); answered: 0x3E | the request code | for 0x73 1 and the
 * descriptions {@code id,name,type;...} (DeviceConfigurationParameter), for 0x64 the values, for 0x44 1 (set) or 0; values
 * as DeviceConfigurationEncoder writes them.
 */
public class AccessPointFrameFactory {

    /** four zero bytes: the MIC (and counter) of a plain frame */
    public static final byte[] NOMIC = new byte[4];

    /**
     * Type (1) + SGTIN (12) + counter (4) + MIC (4) = 21, and the payload starts at this offset.
     */
    private static final int HEADER_LENGTH = 21;

    /**
     * Masks the signed byte, so 0xFF gives 255 (protocol frame) rather than -1. The types above
     * 127 depend on this.
     */
    public static int getFrameType(byte type) {
        return type & 0xff;
    }

    /**
     * Parts of a frame: 161 the frame type and SGTIN (bytes 0..12), 162 the MIC, 209 (confirm), 225 (protocol,
     * configuration), 241 (key press), 242 (firmware info) the payload.
     */
    public static byte[] getDataFromFrame(byte[] frame, int code) {
        switch (code) {
        case 161:
            // Frame type and SGTIN, 13 bytes. The counter (13..16) has no code of its own.
            return Arrays.copyOfRange(frame, 0, 13);
        case 162:
            return Arrays.copyOfRange(frame, 17, HEADER_LENGTH);
        case 209:
        case 225:
        case 241:
        case 242:
            // The four payload codes only name the frame they are used for, and all return the
            // same bytes. A frame of exactly 21 bytes gives an empty payload.
            return Arrays.copyOfRange(frame, HEADER_LENGTH, frame.length);
        default:
            // An unknown code throws rather than returning an empty part.
            throw new IllegalArgumentException("Unknown frame part " + code);
        }
    }

    /** The ping payload: SGTIN of the access point (12) | SGTIN of the crRFD (12). */
    public static byte[] createPINGPayload(String sgtin, byte[] sgtinCrrfd) {
        // The buffer is exactly 24 bytes, so both SGTINs must be 12 bytes. A longer one throws
        // BufferOverflowException, and a shorter one leaves zeros at the end.
        return ByteBuffer.allocate(24).put(ByteArrayUtils.getBytes(sgtin)).put(sgtinCrrfd).array();
    }

    public byte[] createFrameHeader(int frameType, byte[] sgtin, byte[] counter, byte[] mic) {
        // sgtin, counter and mic must be 12, 4 and 4 bytes to fill the 21 bytes. More overflows,
        // and fewer leaves zeros at the end.
        return ByteBuffer.allocate(HEADER_LENGTH).put((byte) frameType).put(sgtin).put(counter).put(mic).array();
    }

    public byte[] createAccessPointFrame(int frameType, byte[] sgtin, byte[] payload, byte[] counter, byte[] mic) {
        return ByteBuffer.allocate(HEADER_LENGTH + payload.length).put(createFrameHeader(frameType, sgtin, counter, mic))
                .put(payload).array();
    }

    /**
     * The connection accept (type 2, plain, counter 0, {@link #NOMIC}, the crRFD SGTIN in the header), payload
     * (byte offsets in brackets):
     * <pre>
     * prefix, 0 [0..3] | JD_SGTIN: last 6 bytes of the access point SGTIN [4..9] | JD_ENC_WSK [10..25] |
     * JD_ENC_WSK_MIC [26..29] | COMP_SGTIN: first 5 bytes of the crRFD SGTIN [30..34] | NONCE_KS [35..47] | 0 [48] |
     * the one-time key [49..64] | OTK_ENC_WSK_MIC [65..68] | padding, 0 [69]
     * </pre>
     * With its key the access point decrypts JD_ENC_WSK (nonce NONCE_KS) to the WebSocket key encrypted with the
     * one-time key, and that with the one-time key and the nonce of its connection request to the WebSocket key; the
     * two MICs are those of the plain data of each step.
     * <p>
     * A router access point gets the network key of its master the same way (RouterKeyServerWorker, RouterInitHandler)
     * once connected: JD_ENC_NWK [10..25] and its MIC as above, but a 4 byte NONCE_KS [35..38], 0 [39], the one-time key
     * [40..55] and OTK_ENC_NWK_MIC [56..59], zeros after; the CCM nonces are CbcMacAes.getNetworkKeyExchangeNonce(router
     * SGTIN, NONCE_KS) and (router SGTIN, 00000000) (HomeMaticIPTRXRemoteCommAdapter, network key data).
     */
    public byte[] createAccessPointAcceptFrame(byte[] sgtinJD, byte[] ksEncWsk, byte[] ksEncWskMIC, byte[] nonceKS,
            byte[] otkEncWskMIC, byte[] oneTimeKey, byte[] sgtinRFD) {
        // 70 = 4 + 6 + 16 + 4 + 5 + 13 + 1 + 16 + 4 + 1 padding. ksEncWsk and oneTimeKey must be
        // 16 bytes, the MICs 4 and nonceKS 13, or later fields shift. sgtinJD is read from offset
        // 6, so it needs 12 bytes.
        ByteBuffer payload = ByteBuffer.allocate(70).put(new byte[4]).put(sgtinJD, 6, 6).put(ksEncWsk).put(ksEncWskMIC)
                .put(sgtinRFD, 0, 5).put(nonceKS).put((byte) 0).put(oneTimeKey).put(otkEncWskMIC);
        // The accept is plain: counter and MIC are both NOMIC, and the header carries the crRFD
        // SGTIN, not the access point's.
        return createAccessPointFrame(2, sgtinRFD, payload.array(), NOMIC, NOMIC);
    }
}
