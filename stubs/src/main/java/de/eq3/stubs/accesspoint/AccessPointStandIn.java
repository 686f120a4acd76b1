package de.eq3.stubs.accesspoint;

import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.EVENT_FRAME_RECEIVED;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.EVENT_INCLUSION_REQUEST;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.EVENT_LL_MAC_RX;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.EVENT_ROUTING_FRAME_RECEIVED;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_ADD_MULTICAST_FILTER;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_ENABLE_ROUTING;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_GET_CARRIER_SENSE;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_GET_DUTY_CYCLE;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_GET_ENCRYPTED_NETWORK_KEY;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_GET_ROUTING_KEY;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_INCLUSION_ACCEPT;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_LIVE_OTAU_WAIT_FOR_INFO;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_LIVE_OTAU_WRITE_FRAME;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_RESTORE_NETWORK_KEY;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_SEND_FRAME;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_SEND_ROUTING_FRAME;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_SET_ADDRESS;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_SET_SECURITY_COUNTER;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.RESPONSE_ACK;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.RESPONSE_NAK;

import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.FirmwareUpdateFrame;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.FirmwareUpdateFrameFactory;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.UpdateFrameType;
import de.eq3.cbcs.lib.lanrouting.util.RoutingKey;
import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceType;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationEncoder;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationParameter;

import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.WebSocket;
import io.vertx.core.http.WebSocketConnectOptions;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import org.apache.commons.lang.ArrayUtils;

/**
 * Stand-in for a HomeMatic IP access point (HAP) and its coprocessor, speaking the frames of AccessPointFrameFactory
 * and the coprocessor messages of HomeMaticIPTRXRemoteCommAdapter to the server at ws://127.0.0.1:port with its SGTIN
 * header. It sends the connection request (nonce, MIC with its key), takes the accept with its key, confirms with its
 * versions (encrypted with the WebSocket key), answers pings with pongs and acknowledges the coprocessor requests it
 * knows (others get a NAK), the duty cycle and carrier sense queries with the values it keeps. Its coprocessor holds a
 * random network key: it hands it over for an access point exchange and takes a restored one (both logged; layout
 * and encryption in HomeMaticIPTRXRemoteCommAdapter; a restore whose MICs do not match gets a NAK). When the connection
 * fails or ends it connects again after {@link #RECONNECT_DELAY}.
 * <p>
 * Run: {@code AccessPointStandIn [SGTIN KEY [port]]}, default the entry of conf/SGTINLocalKey.map with the
 * lowest SGTIN and 9292.
 * Standard input, one command a line: {@code key} (press its key), {@code firmware} (send firmware info),
 * {@code silent} (stop answering pings), {@code dutycycle P} / {@code carriersense P} (the values in percent, 0..100
 * in half percent steps; default 12.5 and 3), {@code frame HEX} (its coprocessor received this HmIP frame with RSSI
 * -60 dBm), {@code mute} (leave coprocessor requests unanswered, again: answer them), {@code quit} (close the
 * connection and stop).
 * <p>
 * It holds one HmIP device that joins its network: {@code include} (or {@link #include()}) sends the device's
 * inclusion request (HomeMaticIPTRXRemoteCommAdapter.EVENT_INCLUSION_REQUEST) with the access point's network key
 * (random at the start, replaced by a restore); the accept is ACKed when it carries that network key for the device, encrypted with the
 * device's key, else NAKed. {@code device SGTIN KEY [TYPE [VERSION]]} (hex; TYPE = manufacturer code and device type
 * id, 8 digits; VERSION 6 digits) replaces the device, also as arguments after the port
 * ({@code AccessPointStandIn SGTIN KEY port DEVICE_SGTIN DEVICE_KEY [TYPE [VERSION]]}). Default:
 * 3014F711A00000000000D001 with the default key (16 zero bytes), type 00010001 (HmIP-PS), version 010400.
 * <p>
 * LAN routing: its coprocessor acknowledges enabling routing and the multicast filter, answers the routing key of a key
 * base from its network key, logs the frames a router sent (routing frame request) and with {@code route HEX} hands
 * over a frame for routing (RSSI -60 dBm); {@code networkkey HEX} sets its network key. As a router access point it
 * takes its master's network key from a second accept, answers the configuration frames (description
 * {@link #ROUTER_PARAMETERS}, values, set) and, closed by the server, connects again after the time the close frame
 * gives.
 * <p>
 * Its device takes a live firmware update (frames in FirmwareUpdateSequenceFactory): a reboot service frame to its
 * address puts it into its boot loader; there it answers the coprocessor's wait for its info frame with the info frame,
 * the init and each page-end frame with a response frame (all as EVENT_LL_MAC_RX), stores the image data, and after the
 * end frame prints the image's length and CRC-32, leaves the boot loader and joins again. {@code drop} makes it ignore
 * the image data frames (again: take them); the coprocessor still ACKs them.
 */
public class AccessPointStandIn {

    private static final long RECONNECT_DELAY = 2000;

    /** the confirm payload (AccessPointFirmwareParser): hardware 1, versions 1.0.0, 1.0.1, 2.0.9, 1.0.0, 2.10.4, no reset */
    private static final byte[] VERSIONS = { 0, 1, 1, 0, 0, 1, 0, 1, 2, 0, 9, 1, 0, 0, 2, 10, 4, 0, 0 };

    /** the firmware info payload: new version, pack 3, available 2.2.0, 1.0.0, 1.0.2, 2.10.6 */
    private static final byte[] FIRMWARE_INFO = { 1, 0, 0, 0, 3, 2, 2, 0, 1, 0, 0, 1, 0, 2, 2, 10, 6 };

    /** its router configuration parameters (layout: DeviceConfigurationParameter) */
    private static final String ROUTER_PARAMETERS = "1,router_mode,UINT8;2,cr_rfd_address,UINT32;3,cu_SNr_or_SGTIN,STRING";

    private final Vertx vertx;
    private final Context context;
    private final HttpClient client;
    private final int port;
    private final byte[] sgtin;
    private final byte[] key;
    private final SecureRandom random = new SecureRandom();
    private final AccessPointFrameFactory frames = new AccessPointFrameFactory();

    private WebSocket webSocket;
    private byte[] nonce;
    private byte[] sgtinCrrfd;
    private byte[] webSocketKey;
    private int counter;
    private boolean silent;
    private boolean mute;
    /** duty cycle and carrier sense in half percent, as set and as last reported */
    private final int[] values = { 25, 6 };
    private final int[] reported = new int[2];
    private boolean quitting;
    private byte[] networkKey = new byte[16];

    /** the device: SGTIN, key, manufacturer code and type id, firmware version */
    private byte[] deviceSgtin = ByteArrayUtils.getBytes("3014F711A00000000000D001");
    private byte[] deviceKey = new byte[16];
    private int deviceType = 0x00010001;
    private int deviceVersion = 0x010400;

    /** as a router: its configuration and the milliseconds to connect again after the server closed the connection */
    private final Map<String, DeviceConfigurationParameter> routerParameters = Arrays.stream(ROUTER_PARAMETERS.split(";"))
            .map(DeviceConfigurationParameter::new).collect(Collectors.toMap(DeviceConfigurationParameter::getId, parameter -> parameter));
    private final Map<String, Object> routerValues = new HashMap<>(Map.of("1", 0, "2", 0L, "3", ""));
    private long reconnectDelay = RECONNECT_DELAY;
    /** the device's live update: its address (from the accept), boot loader mode, the image and its announced MAC */
    private byte[] deviceAddress;
    private boolean bootLoader;
    private boolean drop;
    private byte[] image;
    private int imageMac;

    public AccessPointStandIn(Vertx vertx, int port, String sgtin, byte[] key) {
        this.vertx = vertx;
        this.context = vertx.getOrCreateContext();
        this.client = vertx.createHttpClient();
        this.port = port;
        this.sgtin = ByteArrayUtils.getBytes(sgtin);
        this.key = key;
        random.nextBytes(networkKey);
    }

    /** Connects and sends the connection request. */
    public void connect() {
        context.runOnContext(v -> client.webSocket(new WebSocketConnectOptions().setHost("127.0.0.1").setPort(port).setURI("/")
                .addHeader("SGTIN", ByteArrayUtils.getHexString(sgtin)), connected -> {
                    if (connected.failed()) {
                        log("connection failed: " + connected.cause().getMessage());
                        vertx.setTimer(RECONNECT_DELAY, t -> connect());
                        return;
                    }
                    webSocket = connected.result();
                    webSocket.binaryMessageHandler(this::receive);
                    webSocket.closeHandler(closed -> {
                        log("disconnected");
                        webSocket = null;
                        webSocketKey = null;
                        if (quitting) {
                            vertx.close();
                        } else {
                            vertx.setTimer(reconnectDelay, t -> connect());
                        }
                    });
                    nonce = new byte[13];
                    random.nextBytes(nonce);
                    counter = 0;
                    run(() -> send(1, ByteBuffer.allocate(17).put(nonce).put(CbcMacAes.calculateMIC(key, sgtin, nonce)).array(), false));
                }));
    }

    /** Carries out one command of the standard input. */
    public void command(String line) {
        context.runOnContext(v -> run(() -> {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
            case "key":
                send(4, new byte[] { 1 }, true);
                break;
            case "firmware":
                send(5, FIRMWARE_INFO, true);
                break;
            case "silent":
                silent = true;
                break;
            case "dutycycle":
            case "carriersense":
                values[words[0].equals("dutycycle") ? 0 : 1] = Math.round(Float.parseFloat(words[1]) * 2);
                break;
            case "frame":
            case "route":
                send(255, ByteBuffer.allocate(2 + words[1].length() / 2).put((byte) (words[0].equals("frame") ? EVENT_FRAME_RECEIVED
                        : EVENT_ROUTING_FRAME_RECEIVED)).put((byte) -60).put(ByteArrayUtils.getBytes(words[1])).array(), true);
                break;
            case "mute":
                mute = !mute;
                break;
            case "device":
                deviceSgtin = ByteArrayUtils.getBytes(words[1]);
                deviceKey = ByteArrayUtils.getBytes(words[2]);
                deviceType = words.length > 3 ? Integer.parseInt(words[3], 16) : deviceType;
                deviceVersion = words.length > 4 ? Integer.parseInt(words[4], 16) : deviceVersion;
                break;
            case "include":
                include();
                break;
            case "networkkey":
                networkKey = ByteArrayUtils.getBytes(words[1]);
                break;
            case "drop":
                drop = !drop;
                break;
            case "quit":
                quitting = true;
                if (webSocket != null) {
                    webSocket.close();
                } else {
                    vertx.close();
                }
                break;
            default:
                log("commands: key, firmware, silent, dutycycle P, carriersense P, frame HEX, route HEX, mute, device SGTIN KEY [TYPE [VERSION]], include, drop, networkkey HEX, quit");
            }
        }));
    }

    private void receive(Buffer buffer) {
        run(() -> {
            byte[] frame = buffer.getBytes();
            int type = AccessPointFrameFactory.getFrameType(frame[0]);
            byte[] payload = AccessPointFrameFactory.getDataFromFrame(frame, 225);
            if (type == 2 && webSocketKey != null) {
                takeNetworkKey(payload);
                return;
            }
            if (type == 2) {
                accept(Arrays.copyOfRange(frame, 1, 13), payload);
                return;
            }
            if (webSocketKey == null) {
                log("frame of type " + type + " before the accept dropped");
                return;
            }
            byte[] frameNonce = nonce(type, sgtinCrrfd, sgtin, Arrays.copyOfRange(frame, 13, 17));
            byte[] plain = CbcMacAes.encryptOrDecrypt(webSocketKey, payload, frameNonce);
            if (!Arrays.equals(CbcMacAes.calculateMIC(webSocketKey, plain, frameNonce), AccessPointFrameFactory.getDataFromFrame(frame, 162))) {
                log("frame of type " + type + " with a wrong MIC dropped");
            } else if (type == 32) {
                if (!silent) {
                    send(34, plain, false);
                }
            } else if (type == 255) {
                coprocessor(plain);
            } else if (type == 48) {
                configure(plain);
            } else if (type == 54) {
                reconnectDelay = ByteArrayUtils.readInt(plain, 0, 2) * 1000L;
                log("closed by the server, connecting again in " + reconnectDelay / 1000 + " s");
                webSocket.close();
            } else {
                log("frame of type " + type + ": " + ByteArrayUtils.getHexString(plain));
            }
        });
    }

    /** Takes the accept (layout: AccessPointFrameFactory.createAccessPointAcceptFrame) and confirms. */
    private void accept(byte[] crrfd, byte[] payload) throws InvalidParameterLengthException {
        byte[] nonceKS = Arrays.copyOfRange(payload, 35, 48);
        byte[] oneTimeKey = Arrays.copyOfRange(payload, 49, 65);
        byte[] otkEncWsk = CbcMacAes.encryptOrDecrypt(key, Arrays.copyOfRange(payload, 10, 26), nonceKS);
        byte[] wsk = CbcMacAes.encryptOrDecrypt(oneTimeKey, otkEncWsk, nonce);
        if (!Arrays.equals(CbcMacAes.calculateMIC(key, otkEncWsk, nonceKS), Arrays.copyOfRange(payload, 26, 30))
                || !Arrays.equals(CbcMacAes.calculateMIC(oneTimeKey, wsk, nonce), Arrays.copyOfRange(payload, 65, 69))) {
            log("accept does not match my key, ignored");
            return;
        }
        sgtinCrrfd = crrfd;
        webSocketKey = wsk;
        log("accepted by " + ByteArrayUtils.getHexString(crrfd) + ", confirming");
        send(3, VERSIONS, true);
    }

    /** Answers a coprocessor request (HomeMaticIPTRXRemoteCommAdapter), a query with its value. */
    private void coprocessor(byte[] request) throws Exception {
        int code = request[0] & 0xff;
        byte[] data = Arrays.copyOfRange(request, 5, request.length);
        int query = code == REQUEST_GET_DUTY_CYCLE ? 0 : code == REQUEST_GET_CARRIER_SENSE ? 1 : -1;
        byte[] networkKeyAnswer = mute ? null : networkKey(code, data);
        boolean known = query >= 0 || code == REQUEST_SEND_FRAME || code == REQUEST_SEND_ROUTING_FRAME || code == REQUEST_SET_ADDRESS
                || code == REQUEST_SET_SECURITY_COUNTER || networkKeyAnswer != null
                || code == REQUEST_ENABLE_ROUTING || code == REQUEST_ADD_MULTICAST_FILTER
                || code == REQUEST_LIVE_OTAU_WAIT_FOR_INFO || code == REQUEST_LIVE_OTAU_WRITE_FRAME
                || code == REQUEST_INCLUSION_ACCEPT && accepted(data);
        log("coprocessor request " + code + " " + ByteArrayUtils.getHexString(data) + (mute ? ": unanswered" : known ? ": ACK" : ": NAK"));
        if (mute) {
            return;
        }
        ByteBuffer response = ByteBuffer.allocate(50).put((byte) (known ? RESPONSE_ACK : RESPONSE_NAK)).put(request, 1, 4).put((byte) code);
        if (query >= 0) {
            response.put((byte) values[query]).put((byte) (values[query] > reported[query] ? 1 : 0));
            reported[query] = values[query];
        }
        if (networkKeyAnswer != null) {
            response.put(networkKeyAnswer);
        }
        send(255, Arrays.copyOf(response.array(), response.position()), true);
        liveUpdate(code, data);
    }

    /** Its device's part of a live firmware update. */
    private void liveUpdate(int code, byte[] data) throws Exception {
        if (code == REQUEST_SEND_FRAME && deviceAddress != null) {
            IHomeMaticIPFrame frame = HomeMaticIPFrameFactory.parseFrameData(Arrays.copyOfRange(data, 1, data.length));
            if (frame instanceof ServiceFrame && ((ServiceFrame) frame).getServiceType() == ServiceType.REBOOT
                    && Arrays.equals(frame.getHeader().getDestination(), deviceAddress)) {
                bootLoader = true;
                log("device rebooted into its boot loader");
            }
        } else if (code == REQUEST_LIVE_OTAU_WAIT_FOR_INFO && bootLoader && Arrays.equals(Arrays.copyOfRange(data, 4, 16), deviceSgtin)) {
            lowLevelMac(new FirmwareUpdateFrame((byte) 0, EnumSet.of(UpdateFrameType.FRAMETYPE_INFO), deviceAddress, deviceSgtin));
        } else if (code == REQUEST_LIVE_OTAU_WRITE_FRAME && bootLoader) {
            FirmwareUpdateFrame frame = FirmwareUpdateFrameFactory.create(Arrays.copyOfRange(data, 3, data.length));
            EnumSet<UpdateFrameType> type = frame.getFrameType();
            ByteBuffer payload = ByteBuffer.wrap(frame.getPayload());
            boolean imageData = type.contains(UpdateFrameType.FRAMETYPE_UPDATE) || type.contains(UpdateFrameType.FRAMETYPE_UPDATE_PART);
            if (!Arrays.equals(frame.getAddress(), deviceAddress) || drop && imageData) {
                return;
            }
            if (imageData) {
                int offset = payload.getInt();
                payload.get(image, offset, payload.remaining());
            } else if (type.contains(UpdateFrameType.FRAMETYPE_UPDATE_INIT)) {
                image = new byte[payload.getInt(9)];
                imageMac = payload.getInt(13);
            } else if (type.contains(UpdateFrameType.FRAMETYPE_UPDATE_END)) {
                CRC32 crc = new CRC32();
                crc.update(image);
                log(String.format("device received an image of %d bytes, CRC-32 %08X%s", image.length, crc.getValue(),
                        (int) crc.getValue() == imageMac ? "" : ", not the announced one"));
                bootLoader = false;
                include();
            }
            if (!type.contains(UpdateFrameType.FRAMETYPE_UPDATE_PART) && !type.contains(UpdateFrameType.FRAMETYPE_UPDATE_END)) {
                lowLevelMac(new FirmwareUpdateFrame(frame.getFrameCount(), EnumSet.of(UpdateFrameType.FRAMETYPE_RESPONSE), deviceAddress));
            }
        }
    }

    private void lowLevelMac(FirmwareUpdateFrame frame) throws InvalidParameterLengthException {
        byte[] data = frame.getData();
        send(255, ByteBuffer.allocate(1 + data.length).put((byte) EVENT_LL_MAC_RX).put(data).array(), true);
    }

    /** The answer to a network key request (exchange, restore, routing key), null for other requests and a refused restore. */
    private byte[] networkKey(int code, byte[] data) throws InvalidParameterLengthException {
        if (code == REQUEST_GET_ROUTING_KEY) {
            log("routing key of key base " + ByteArrayUtils.getHexString(data) + " from network key " + ByteArrayUtils.getHexString(networkKey));
            return RoutingKey.generateRoutingKey(networkKey, data).getRoutingKey();
        }
        if (code == REQUEST_GET_ENCRYPTED_NETWORK_KEY) {
            byte[] otk = new byte[16];
            byte[] nonceNwk2 = new byte[4];
            random.nextBytes(otk);
            random.nextBytes(nonceNwk2);
            byte[] n0 = CbcMacAes.getNetworkKeyExchangeNonce(data, new byte[4]);
            byte[] n1 = CbcMacAes.getNetworkKeyExchangeNonce(data, nonceNwk2);
            byte[] otkEncNwk = CbcMacAes.encryptOrDecrypt(otk, networkKey, n0);
            log("network key " + ByteArrayUtils.getHexString(networkKey) + " handed over for " + ByteArrayUtils.getHexString(data));
            return HomeMaticIPTRXRemoteCommAdapter.getBytes(new EncryptedNetworkKey(otk, CbcMacAes.calculateMIC(otk, networkKey, n0),
                    CbcMacAes.encryptOrDecrypt(key, otkEncNwk, n1), CbcMacAes.calculateMIC(key, otkEncNwk, n1), nonceNwk2));
        }
        if (code != REQUEST_RESTORE_NETWORK_KEY) {
            return null;
        }
        return unwrap(HomeMaticIPTRXRemoteCommAdapter.getEncryptedNetworkKey(data, 0), "restored") ? new byte[0] : null;
    }

    /** Takes the network key data encrypted for it, if both MICs match. */
    private boolean unwrap(EncryptedNetworkKey data, String how) throws InvalidParameterLengthException {
        byte[] n0 = CbcMacAes.getNetworkKeyExchangeNonce(sgtin, new byte[4]);
        byte[] n1 = CbcMacAes.getNetworkKeyExchangeNonce(sgtin, data.getNonceNwk2());
        byte[] otkEncNwk = CbcMacAes.encryptOrDecrypt(key, data.getEncNwk2(), n1);
        byte[] plain = CbcMacAes.encryptOrDecrypt(data.getOtk(), otkEncNwk, n0);
        if (!Arrays.equals(CbcMacAes.calculateMIC(key, otkEncNwk, n1), data.getMicNwk2())
                || !Arrays.equals(CbcMacAes.calculateMIC(data.getOtk(), plain, n0), data.getMicNwk())) {
            log("network key does not match its MICs, not " + how);
            return false;
        }
        networkKey = plain;
        log("network key " + ByteArrayUtils.getHexString(networkKey) + " " + how);
        return true;
    }

    /** As a router: its master's network key in an accept (layout: AccessPointFrameFactory.createAccessPointAcceptFrame). */
    private void takeNetworkKey(byte[] accept) throws InvalidParameterLengthException {
        unwrap(new EncryptedNetworkKey(Arrays.copyOfRange(accept, 40, 56), Arrays.copyOfRange(accept, 56, 60), Arrays.copyOfRange(accept, 10, 26),
                Arrays.copyOfRange(accept, 26, 30), Arrays.copyOfRange(accept, 35, 39)), "taken as a router");
    }

    /** As a router: answers a configuration frame (layout: AccessPointFrameFactory) of the server. */
    private void configure(byte[] request) throws InvalidParameterLengthException {
        byte[] answer;
        if (request[0] == 0x73) {
            answer = ArrayUtils.addAll(new byte[] { 0x3e, 0x73, 1 }, ROUTER_PARAMETERS.getBytes());
        } else if (request[0] == 0x64) {
            answer = ArrayUtils.addAll(new byte[] { 0x3e, 0x64 }, DeviceConfigurationEncoder.getParameterBytes(routerParameters, routerValues));
        } else {
            routerValues.putAll(DeviceConfigurationEncoder.getParameterValues(routerParameters, request, 1));
            log("configured as router: " + routerValues);
            answer = new byte[] { 0x3e, 0x44, 1 };
        }
        send(48, answer, true);
    }

    /** Its device asks to join the network (also again, e.g. after a firmware update: re-inclusion). */
    public void include() {
        context.runOnContext(v -> run(() -> {
            byte[] deviceNonce = new byte[4];
            byte[] nonce = new byte[4];
            random.nextBytes(deviceNonce);
            random.nextBytes(nonce);
            byte[] ccmNonce = CbcMacAes.getNetworkKeyExchangeNonce(deviceSgtin, nonce);
            send(255, ByteBuffer.allocate(52).put((byte) EVENT_INCLUSION_REQUEST).put(deviceSgtin).put(deviceNonce)
                    .put(CbcMacAes.calculateMIC(deviceKey, deviceSgtin, CbcMacAes.getNetworkKeyExchangeNonce(deviceSgtin, deviceNonce)))
                    .put(nonce).put(CbcMacAes.encryptOrDecrypt(key, networkKey, ccmNonce)).put(CbcMacAes.calculateMIC(key, networkKey, ccmNonce))
                    .putInt(deviceType).put((byte) (deviceVersion >> 16)).putShort((short) deviceVersion).array(), true);
        }));
    }

    /** Whether the inclusion accept gives its device the network key. */
    private boolean accepted(byte[] accept) throws InvalidParameterLengthException {
        byte[] nonce = CbcMacAes.getNetworkKeyExchangeNonce(deviceSgtin, Arrays.copyOfRange(accept, 15, 19));
        byte[] deviceNetworkKey = CbcMacAes.encryptOrDecrypt(deviceKey, Arrays.copyOfRange(accept, 19, 35), nonce);
        boolean accepted = Arrays.equals(Arrays.copyOf(accept, 12), deviceSgtin) && Arrays.equals(deviceNetworkKey, networkKey)
                && Arrays.equals(CbcMacAes.calculateMIC(deviceKey, deviceNetworkKey, nonce), Arrays.copyOfRange(accept, 35, 39));
        deviceAddress = accepted ? Arrays.copyOfRange(accept, 12, 15) : deviceAddress;
        log("device " + ByteArrayUtils.getHexString(Arrays.copyOf(accept, 12)) + (accepted ? " joined with address "
                + ByteArrayUtils.getHexString(Arrays.copyOfRange(accept, 12, 15)) : ": accept does not match the device"));
        return accepted;
    }

    private void send(int type, byte[] payload, boolean encrypt) throws InvalidParameterLengthException {
        if (webSocket == null || encrypt && webSocketKey == null) {
            log("not connected");
            return;
        }
        byte[] frameCounter = ByteArrayUtils.getBytes(counter++, 4);
        byte[] mic = AccessPointFrameFactory.NOMIC;
        if (encrypt) {
            byte[] frameNonce = nonce(type, sgtin, sgtinCrrfd, frameCounter);
            mic = CbcMacAes.calculateMIC(webSocketKey, payload, frameNonce);
            payload = CbcMacAes.encryptOrDecrypt(webSocketKey, payload, frameNonce);
        }
        webSocket.writeBinaryMessage(Buffer.buffer(frames.createAccessPointFrame(type, sgtin, payload, frameCounter, mic)));
    }

    /** frame type | last 4 bytes of the sender's SGTIN | last 4 bytes of the receiver's | counter */
    private static byte[] nonce(int type, byte[] sender, byte[] receiver, byte[] counter) {
        return ByteBuffer.allocate(13).put((byte) type).put(sender, 8, 4).put(receiver, 8, 4).put(counter).array();
    }

    private void log(String text) {
        System.out.println("AP " + ByteArrayUtils.getHexString(sgtin) + ": " + text);
    }

    private interface Step {
        void run() throws Exception;
    }

    private void run(Step step) {
        try {
            step.run();
        } catch (Exception e) {
            log("failed: " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        String sgtin;
        byte[] key;
        if (args.length >= 2) {
            sgtin = args[0];
            key = ByteArrayUtils.getBytes(args[1]);
        } else {
            Properties keys = new Properties();
            try (InputStream in = new FileInputStream("conf/SGTINLocalKey.map")) {
                keys.load(in);
            }
            sgtin = Collections.min(keys.stringPropertyNames());
            key = ByteArrayUtils.getBytes(keys.getProperty(sgtin));
        }
        Vertx vertx = Vertx.vertx();
        AccessPointStandIn standIn = new AccessPointStandIn(vertx, args.length > 2 ? Integer.parseInt(args[2]) : 9292, sgtin, key);
        standIn.connect();
        if (args.length > 4) {
            standIn.command("device " + String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            standIn.command(line);
        }
        if (line != null) {
            standIn.command(line);
        }
    }
}
