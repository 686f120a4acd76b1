package de.eq3.cbcs.lib.remotecommadapter.adapter;

import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.communicationadapter.ICarrierSenseEventListener;
import de.eq3.cbcs.lib.communicationadapter.IDutyCycleEventListener;
import de.eq3.cbcs.lib.communicationadapter.IIdentifyEventListener;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.ILowLevelMacWiredRxEventListener;
import de.eq3.cbcs.lib.communicationadapter.IProtocolFrameReceivedEventListener;
import de.eq3.cbcs.lib.communicationadapter.LowLevelMacOption;
import de.eq3.cbcs.lib.communicationadapter.ProtocolFrame;
import de.eq3.cbcs.lib.communicationadapter.ProtocolFrameReceivedEventArgs;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse.ResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.FirmwareUpdateFrame;
import de.eq3.cbcs.lib.remotecommadapter.CommDeviceHolder;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The HmIP TRX comm adapter for the coprocessors of all access points, one instance: the access point id travels in
 * each call (for {@link #sendProtocolFrame} and {@link #sendRoutingProtocolFrame} as the network address, the
 * transaction id as the address size).
 * <p>
 * Coprocessor messages ride in the payload of type-255 access point frames: requests go to access.point.outgoing
 * (AccessPointId, FrameData), the access point's messages come decrypted from access.point.incoming (AccessPointId,
 * FrameData, Timestamp).
 * <pre>
 * request  (server to access point): [0] request code | [1..4] transaction id (big endian) | [5..] data
 * response (access point to server): [0] RESPONSE_ACK or RESPONSE_NAK | [1..4] transaction id of the request |
 *                                    [5] request code | [6..] data (values the request asked for)
 * event    (access point to server): [0] event code | [1..] data
 * </pre>
 * Requests and their data: REQUEST_SEND_FRAME burst mode (BurstMode ordinal) | HmIP frame;
 * REQUEST_SEND_ROUTING_FRAME the frame; REQUEST_SET_ADDRESS the 3 byte address of the access point;
 * REQUEST_SET_SECURITY_COUNTER the 4 byte security counter offset; REQUEST_GET_DUTY_CYCLE and
 * REQUEST_GET_CARRIER_SENSE none, their ACK carries [6] the value in half percent (0..200, unsigned) | [7] 1 if it
 * rose since the coprocessor's last report, else 0 (the adapter hands both to its duty cycle / carrier sense
 * listeners). Events: EVENT_FRAME_RECEIVED and
 * EVENT_ROUTING_FRAME_RECEIVED RSSI (1 byte, signed dBm) | HmIP frame; EVENT_LL_MAC_RX the low-level MAC message.
 * The coprocessor of an access point reports no identify commands and no wired messages.
 * <p>
 * Inclusion (nonces of 4 bytes; the CCM nonce of each is CbcMacAes.getNetworkKeyExchangeNonce(device SGTIN, nonce),
 * each MIC is calculateMIC over the plain data): EVENT_INCLUSION_REQUEST [1..12] SGTIN of the joining device |
 * [13..16] its nonce | [17..20] its MIC of its SGTIN with its key | [21..24] access point nonce | [25..40] network key
 * encrypted with the access point key | [41..44] its MIC | [45..46] manufacturer code | [47..48] device type id |
 * [49..51] firmware version; the adapter sends it to {@link #INCLUSION_REQUEST} as an InclusionKeyServerRequestDTO with
 * {@link #JSON_MANUFACTURER_CODE} and {@link #JSON_DEVICE_TYPE_ID}. REQUEST_INCLUSION_ACCEPT data: SGTIN (12) | the
 * device's address (3) | key server nonce (4) | network key encrypted with the device key (16) | its MIC (4).
 * <p>
 * The network key of an access point exchange: REQUEST_GET_ENCRYPTED_NETWORK_KEY (asked through
 * {@link #ADDRESS_GET_ENCRYPTED_NETWORK_KEY}) carries the 12 byte SGTIN of the new access point, its ACK the network
 * key data; REQUEST_RESTORE_NETWORK_KEY carries the network key data stored for the access point, its ACK nothing.
 * Network key data (an EncryptedNetworkKey): otk (16) | micNwk (4) | encNwk2 (16) | micNwk2 (4) | nonceNwk2 (4).
 * The old coprocessor encrypts its network key NWK with a random one-time key otk under the nonce
 * n0 = CbcMacAes.getNetworkKeyExchangeNonce(new SGTIN, 00000000), micNwk = MIC(otk, NWK, n0), and that again with its
 * access point key under n1 = getNetworkKeyExchangeNonce(new SGTIN, nonceNwk2) (random): encNwk2, micNwk2 (as
 * RouterKeyServerWorker decrypts it). The key server re-encrypts the inner part with the key of the new access point
 * under its own nonceKS, which replaces nonceNwk2; the new coprocessor unwraps both layers and checks both MICs.
 * <p>
 * Live firmware update of a device: REQUEST_LIVE_OTAU_WAIT_FOR_INFO timeout in ms (4) | device SGTIN (12), ACKed when
 * the coprocessor listens on the update channel for the device's info frame; REQUEST_LIVE_OTAU_WRITE_FRAME low level
 * MAC options (1, the LowLevelMacOption bits) | send parameter (2) | the update frame (layout in
 * FirmwareUpdateFrame), ACKed once sent. The frames of the device (info and response frames) come as EVENT_LL_MAC_RX.
 * <p>
 * LAN routing (RoutingUnit): REQUEST_ENABLE_ROUTING no data, the coprocessor hands over the frames to be routed
 * (EVENT_ROUTING_FRAME_RECEIVED); REQUEST_GET_ROUTING_KEY the 3 byte key base, its ACK the 16 byte routing key the
 * coprocessor derives from its network key (RoutingKey.generateRoutingKey); REQUEST_ADD_MULTICAST_FILTER the 3 byte
 * multicast address whose frames it hands over too (MulticastFilter). REQUEST_SEND_ROUTING_FRAME carries a frame a LAN
 * router sent.
 */
public class HomeMaticIPTRXRemoteCommAdapter implements HomeMaticIPTRXCommAdapter {

	public static final int REQUEST_SEND_FRAME = 0x01;
	public static final int REQUEST_SEND_ROUTING_FRAME = 0x02;
	public static final int REQUEST_SET_ADDRESS = 0x10;
	public static final int REQUEST_SET_SECURITY_COUNTER = 0x11;
	public static final int REQUEST_GET_DUTY_CYCLE = 0x20;
	public static final int REQUEST_GET_CARRIER_SENSE = 0x21;
	public static final int REQUEST_INCLUSION_ACCEPT = 0x30;
	public static final int REQUEST_GET_ENCRYPTED_NETWORK_KEY = 0x40;
	public static final int REQUEST_RESTORE_NETWORK_KEY = 0x41;
	public static final int REQUEST_LIVE_OTAU_WAIT_FOR_INFO = 0x50;
	public static final int REQUEST_LIVE_OTAU_WRITE_FRAME = 0x51;
	public static final int REQUEST_ENABLE_ROUTING = 0x60;
	public static final int REQUEST_GET_ROUTING_KEY = 0x61;
	public static final int REQUEST_ADD_MULTICAST_FILTER = 0x62;
	public static final int RESPONSE_ACK = 0x80;
	public static final int RESPONSE_NAK = 0x81;
	public static final int EVENT_FRAME_RECEIVED = 0x90;
	public static final int EVENT_ROUTING_FRAME_RECEIVED = 0x91;
	public static final int EVENT_LL_MAC_RX = 0x92;
	public static final int EVENT_INCLUSION_REQUEST = 0xA0;
	public static final String INCLUSION_REQUEST = "access.point.inclusion.request";
	public static final String JSON_MANUFACTURER_CODE = "inclusion.manufacturer.code";
	public static final String JSON_DEVICE_TYPE_ID = "inclusion.device.type.id";

	/**
	 * Event bus address: {AccessPointId, SGTIN (of the new access point)} asks that access point's coprocessor for its
	 * network key; the reply is an AccessPointNetworkKeyExchangeDTO, a NAK or no answer within 10 s fails it.
	 */
	public static final String ADDRESS_GET_ENCRYPTED_NETWORK_KEY = "access.point.networkkey.get";

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HomeMaticIPTRXRemoteCommAdapter.class);

	private final Vertx vertx;
	private final List<IResponseListener> responseListeners = new CopyOnWriteArrayList<>();
	private final List<IProtocolFrameReceivedEventListener> frameListeners = new CopyOnWriteArrayList<>();
	private final List<IProtocolFrameReceivedEventListener> routingFrameListeners = new CopyOnWriteArrayList<>();
	private final List<ILowLevelMacRxEventListener> lowLevelMacRxListeners = new CopyOnWriteArrayList<>();
	private final List<IDutyCycleEventListener> dutyCycleListeners = new CopyOnWriteArrayList<>();
	private final List<ICarrierSenseEventListener> carrierSenseListeners = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by transaction id. Whichever comes first, the answer or the 10 s timer, removes the
	 * entry, so each message is either replied to or failed, never both.
	 */
	private final Map<Integer, Message<JsonObject>> networkKeyRequests = new ConcurrentHashMap<>();
	private final Random random = new Random();

	public HomeMaticIPTRXRemoteCommAdapter(Vertx vertx) {
		this.vertx = vertx;
		((HomeMaticIPTRXRemoteCommDevice) CommDeviceHolder.getInstance().getObject()).setCommAdapter(this);
		// A single consumer takes the coprocessor messages of all access points.
		vertx.eventBus().<JsonObject>consumer("access.point.incoming", message -> handleMessage(message.body()));
		vertx.eventBus().<JsonObject>consumer(ADDRESS_GET_ENCRYPTED_NETWORK_KEY, message -> {
			// Ids run from 1 to Integer.MAX_VALUE, never 0 or negative.
			int transactionId = random.nextInt(Integer.MAX_VALUE) + 1;
			networkKeyRequests.put(transactionId, message);
			vertx.setTimer(10000, timeout -> {
				// Fails only if no answer has already taken the entry.
				if (networkKeyRequests.remove(transactionId) != null) {
					message.fail(0, "no answer");
				}
			});
			// The entry and the timer exist before the request goes out, so an early answer still
			// finds its request.
			sendRequest(message.body().getString("AccessPointId"), REQUEST_GET_ENCRYPTED_NETWORK_KEY, transactionId, message.body().getBinary("SGTIN"));
		});
	}

	/** The network key data of the class comment. */
	public static byte[] getBytes(EncryptedNetworkKey key) {
		// 16 + 4 + 16 + 4 + 4 = 44 bytes. A field longer than listed throws
		// BufferOverflowException; a shorter one leaves zero bytes at the end.
		return ByteBuffer.allocate(44).put(key.getOtk()).put(key.getMicNwk()).put(key.getEncNwk2()).put(key.getMicNwk2()).put(key.getNonceNwk2()).array();
	}

	/** Reads the network key data of the class comment. */
	public static EncryptedNetworkKey getEncryptedNetworkKey(byte[] data, int offset) {
		// In an ACK the data starts at offset 6, so the key data ends at 6 + 44 = 50.
		return new EncryptedNetworkKey(Arrays.copyOfRange(data, offset, offset + 16), Arrays.copyOfRange(data, offset + 16, offset + 20),
				Arrays.copyOfRange(data, offset + 20, offset + 36), Arrays.copyOfRange(data, offset + 36, offset + 40),
				Arrays.copyOfRange(data, offset + 40, offset + 44));
	}

	/** Sends a request to the coprocessor of the access point. */
	public void sendRequest(String accessPointId, int requestCode, int transactionId, byte[] data) {
		// For example, code 0x10 with transaction id 7 and a 3 byte address gives 10 00 00 00 07
		// followed by the address, 8 bytes in all.
		byte[] payload = ByteBuffer.allocate(5 + data.length).put((byte) requestCode).putInt(transactionId).put(data).array();
		vertx.eventBus().send("access.point.outgoing", new JsonObject().put("AccessPointId", accessPointId).put("FrameData", payload));
	}

	private void handleMessage(JsonObject message) {
		String accessPointId = message.getString("AccessPointId");
		byte[] payload = message.getBinary("FrameData");
		// Masked because codes from 0x80 up are negative as signed bytes.
		int code = payload[0] & 0xff;
		switch (code) {
		case RESPONSE_ACK:
		case RESPONSE_NAK:
			// Every ACK with at least 8 bytes is checked; only the request code in byte 5 decides
			// whether duty cycle or carrier sense listeners see it. Both codes are below 0x80, so
			// the signed byte compares correctly.
			if (code == RESPONSE_ACK && payload.length >= 8) {
				// Half percent: 140 (0x8C) becomes 70.0 %.
				float value = (payload[6] & 0xff) / 2f;
				boolean rising = payload[7] != 0;
				if (payload[5] == REQUEST_GET_DUTY_CYCLE) {
					dutyCycleListeners.forEach(listener -> listener.dutyCycleEvent(accessPointId, value, rising));
				} else if (payload[5] == REQUEST_GET_CARRIER_SENSE) {
					carrierSenseListeners.forEach(listener -> listener.carrierSenseEvent(accessPointId, value, rising));
				}
			}
			// Bytes 1..4 are the transaction id, big endian (ByteBuffer's default order). The data
			// skips the echoed request code in byte 5.
			HMIPTRXCommAdapterResponse response = new HMIPTRXCommAdapterResponse(accessPointId, ByteBuffer.wrap(payload, 1, 4).getInt(),
					code == RESPONSE_ACK ? ResponseType.ACK : ResponseType.NAK, Arrays.copyOfRange(payload, 6, payload.length));
			// Every answer removes a pending network key request with its id, whether ACK or NAK.
			Message<JsonObject> networkKeyRequest = networkKeyRequests.remove(response.getTransactionId());
			// 50 bytes are 6 header bytes plus 44 bytes of key data; a shorter ACK fails the
			// request just like a NAK.
			if (networkKeyRequest != null && code == RESPONSE_ACK && payload.length >= 50) {
				networkKeyRequest.reply(new AccessPointNetworkKeyExchangeDTO(getEncryptedNetworkKey(payload, 6)).toJson());
			} else if (networkKeyRequest != null) {
				// The failure code is the response code, 0x80 or 0x81.
				networkKeyRequest.fail(code, "refused");
			}
			// Response listeners hear every answer, network key answers included, after the
			// pending request is settled.
			responseListeners.forEach(listener -> listener.responseReceived(response));
			break;
		case EVENT_FRAME_RECEIVED:
		case EVENT_ROUTING_FRAME_RECEIVED:
			// Byte 1 is the RSSI (signed dBm), and the HmIP frame starts at byte 2.
			ProtocolFrame frame = new ProtocolFrame(Arrays.copyOfRange(payload, 2, payload.length), payload[1]);
			ProtocolFrameReceivedEventArgs args = new ProtocolFrameReceivedEventArgs(frame, accessPointId, new Date(message.getLong("Timestamp")));
			(code == EVENT_FRAME_RECEIVED ? frameListeners : routingFrameListeners).forEach(listener -> listener.frameReceived(this, args));
			break;
		case EVENT_LL_MAC_RX:
			// The event code is stripped; listeners get the low level MAC message alone.
			byte[] data = Arrays.copyOfRange(payload, 1, payload.length);
			lowLevelMacRxListeners.forEach(listener -> listener.lowLevelMacRxEvent(accessPointId, data));
			break;
		case EVENT_INCLUSION_REQUEST:
			ByteBuffer event = ByteBuffer.wrap(payload);
			// getInt(48) reads bytes 48..51 and the 0xffffff mask keeps 49..51, the firmware
			// version. getShort(45) and getShort(47) read the manufacturer code and device type
			// id, masked unsigned.
			vertx.eventBus().send(INCLUSION_REQUEST, new InclusionKeyServerRequestDTO(accessPointId, Arrays.copyOfRange(payload, 1, 13),
					Arrays.copyOfRange(payload, 13, 17), Arrays.copyOfRange(payload, 17, 21), Arrays.copyOfRange(payload, 41, 45),
					Arrays.copyOfRange(payload, 25, 41), null, null, Arrays.copyOfRange(payload, 21, 25), null, null, (byte) 0,
					event.getInt(48) & 0xffffff, 0).toJson().put(JSON_MANUFACTURER_CODE, event.getShort(45) & 0xffff)
					.put(JSON_DEVICE_TYPE_ID, event.getShort(47) & 0xffff));
			break;
		default:
			logger.warn("AP {}: unknown coprocessor message {}", accessPointId, code);
		}
	}

	@Override
	public void sendProtocolFrame(byte[] pFrame, BurstMode burstMode, String accessPointId, int transactionId) {
		// The burst mode goes out as its ordinal, so reordering the BurstMode constants changes
		// the value on the wire.
		byte[] data = ByteBuffer.allocate(1 + pFrame.length).put((byte) burstMode.ordinal()).put(pFrame).array();
		sendRequest(accessPointId, REQUEST_SEND_FRAME, transactionId, data);
	}

	@Override
	public void sendRoutingProtocolFrame(byte[] pFrame, String accessPointId, int transactionId) {
		sendRequest(accessPointId, REQUEST_SEND_ROUTING_FRAME, transactionId, pFrame);
	}

	@Override
	public void waitForHmipLiveOtauInfoFrame(int timeout, byte[] sgtin, String accessPointId, int transactionId) {
		// 16 bytes: timeout (4, big endian) followed by the 12 byte SGTIN; a longer SGTIN throws
		// BufferOverflowException.
		sendRequest(accessPointId, REQUEST_LIVE_OTAU_WAIT_FOR_INFO, transactionId, ByteBuffer.allocate(16).putInt(timeout).put(sgtin).array());
	}

	@Override
	public void writeFirmwareUpdateFrame(EnumSet<LowLevelMacOption> options, int parameter, FirmwareUpdateFrame frame, String accessPointId,
			int transactionId) {
		int mask = 0;
		for (LowLevelMacOption option : options) {
			// The option values are ORed into one mask; the byte cast below keeps only its low 8
			// bits.
			mask |= option.getValue();
		}
		byte[] data = frame.getData();
		sendRequest(accessPointId, REQUEST_LIVE_OTAU_WRITE_FRAME, transactionId,
				ByteBuffer.allocate(3 + data.length).put((byte) mask).putShort((short) parameter).put(data).array());
	}

	/** Adds a listener for the low-level MAC messages of the live firmware update. */
	public void addOtauResponseListener(ILowLevelMacRxEventListener listener) {
		// Uses the same list as addLowLevelMacRxReceivedListener, so the listener gets every
		// EVENT_LL_MAC_RX, not only update frames.
		lowLevelMacRxListeners.add(listener);
	}

	@Override
	public void addResponseListener(IResponseListener listener) { responseListeners.add(listener); }

	@Override
	public void removeResponseListener(IResponseListener listener) { responseListeners.remove(listener); }

	@Override
	public void addProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener) { frameListeners.add(listener); }

	@Override
	public void removeProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener) { frameListeners.remove(listener); }

	@Override
	public void addRoutingProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener) { routingFrameListeners.add(listener); }

	@Override
	public void removeRoutingProtocolFrameReceivedListener(IProtocolFrameReceivedEventListener listener) { routingFrameListeners.remove(listener); }

	@Override
	public void addLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) { lowLevelMacRxListeners.add(listener); }

	@Override
	public void removeLowLevelMacRxReceivedListener(ILowLevelMacRxEventListener listener) { lowLevelMacRxListeners.remove(listener); }

	@Override
	public void addDutyCycleEventListener(IDutyCycleEventListener listener) { dutyCycleListeners.add(listener); }

	@Override
	public void removeDutyCycleEventListener(IDutyCycleEventListener listener) { dutyCycleListeners.remove(listener); }

	@Override
	public void addCarrierSenseEventListener(ICarrierSenseEventListener listener) { carrierSenseListeners.add(listener); }

	@Override
	public void removeCarrierSenseEventListener(ICarrierSenseEventListener listener) { carrierSenseListeners.remove(listener); }

	@Override
	public void addIdentifyReceivedListener(IIdentifyEventListener listener) { }

	@Override
	public void removeIdentifyReceivedListener(IIdentifyEventListener listener) { }

	@Override
	public void addLowLevelMacWiredRxReceivedListener(ILowLevelMacWiredRxEventListener listener) { }

	@Override
	public void removeLowLevelMacWiredRxReceivedListener(ILowLevelMacWiredRxEventListener listener) { }
}
