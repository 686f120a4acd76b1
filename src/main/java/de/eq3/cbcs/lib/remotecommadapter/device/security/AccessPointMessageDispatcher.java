/*
 * Terminates the encrypted link between the server and connected access points and routes frames
 * across the event bus. A key request creates per-connection key material and resets that
 * connection's security counters. Incoming frames are checked against the inbound counter,
 * decrypted, verified by MIC, and then either handled here (connection confirm, key press,
 * firmware info, configuration) or published onward. Outgoing payloads are MIC-signed, encrypted,
 * framed, and sent to the handler's event bus address, and direct commands are first turned into
 * outgoing payloads. All per-connection state lives in Vert.x local maps keyed by WebSocket
 * handler id or access point SGTIN, so it is shared with other verticles in the same instance.
 */
package de.eq3.cbcs.lib.remotecommadapter.device.security;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.IVersionInformation;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.lib.communicationadapter.ICommunicationAdapter;
import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteInitialCommAdapter;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFirmwareParser;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationEncoder;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationParameter;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.Firmware;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableRouterMetaData;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointRouterCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointFirmwareInformationNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointKeyPressNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.ArrayUtils;

/**
 * AccessPointMessageDispatcher for encryption and decryption with access points
 */
@WaitForCondition(value = "persistent.data.loaded")
public class AccessPointMessageDispatcher extends AbstractVerticle {

	/**
	 * Sent as the caller id in every backend notification this class publishes.
	 */
	private static final String CALLER_ID = "remoteAdapter";

	/**
	 * Names matched against DeviceConfigurationParameter.getName() when the router configuration
	 * reply is rewritten; parameters with other names keep their values.
	 */
	private static final String PARAMETER_NAME_ROUTER_MODE = "router_mode";

	private static final String PARAMETER_NAME_CR_RFD_ADDRESS = "cr_rfd_address";

	private static final String PARAMETER_NAME_CU_SGTIN = "cu_SNr_or_SGTIN";

	private static final String PARAMETER_NAME_CONNECTION_ENC_MODE = "connection_enc_mode";
	/**
	 * Sent unchanged as the frame data of the close command once router mode is accepted.
	 */
	private static final byte[] ROUTER_RECONNECT_TIME = { 0x54, 0x60 };

	private IEQ3Logger logger = EQ3LoggerFactory.getLogger(getClass());
	/**
	 * Static, so one generator serves every instance; it supplies keys, nonces, the firmware
	 * update payload and the ROUTER_INIT command id.
	 */
	private static SecureRandom random = new SecureRandom();
	// SGTIN of the CRRFD
	private String sgtinCrrfd;
	/**
	 * Byte form of sgtinCrrfd, computed once in start() and used as the server-side SGTIN in every
	 * nonce and outgoing header.
	 */
	private byte[] sgtinCrrfdBytes;

	/**
	 * Stateless helper that reads version fields out of connection confirm and firmware info
	 * payloads.
	 */
	private final AccessPointFirmwareParser versionParser = new AccessPointFirmwareParser();

	// shared data maps
	private LocalMap<String, byte[]> handlerIdToWSKey;
	/**
	 * Keyed by handler id like the WebSocket key map; filled on each key request and not read
	 * elsewhere in this class.
	 */
	private LocalMap<String, byte[]> handlerIdToOTKey;
	/**
	 * Highest verified inbound counter per handler; a frame is accepted only if its counter is
	 * strictly greater.
	 */
	private LocalMap<String, Integer> handlerIdToSecCounterInb;
	/**
	 * Counter to use for the next outgoing frame per handler; bumped by one after each encryption.
	 */
	private LocalMap<String, Integer> handlerIdToSecCounterOut;
	/**
	 * SGTIN to the time its connection confirm frame was processed.
	 */
	private LocalMap<String, Long> confirmedAccessPoints;
	/**
	 * Filled elsewhere; read here to route outgoing frames, and changes to it are requested
	 * through access.point.lookup.delete.
	 */
	private LocalMap<String, String> accessPointLookup; // key: AccessPointSgtin
														// value:
														// WebsocketHandlerId
	private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
	/**
	 * SGTIN to router metadata; holds the master id that connection confirm copies into a newly
	 * created access point.
	 */
	private LocalMap<String, ShareableRouterMetaData> routerToMasterAccessPointMap;
	/**
	 * A new initial adapter is stored here when a non-router access point confirms its connection.
	 */
	private LocalMap<String, HomeMaticIPTRXRemoteInitialCommAdapter> initialRemoteCommAdapterMap;
	/**
	 * Any existing adapter for the SGTIN is removed before the initial adapter is stored.
	 */
	private LocalMap<String, ICommunicationAdapter> commAdapterMap;
	/**
	 * Receives a router's local key when its encryption mode is switched to local key.
	 */
	private LocalMap<String, byte[]> sgtinLocalKeyMap;

	/**
	 * Parameter descriptions per SGTIN from the last description reply. It is a plain HashMap, so
	 * it is only visible to this verticle instance, and the later value reply relies on it being
	 * filled first.
	 */
	private Map<String, Map<String, DeviceConfigurationParameter>> accessPointConfigurationMap = new HashMap<>();

	// event bus
	private EventBus eventBus;

	@Override
	public void start() {
		// Falls back to the literal default when the property is not set; the value must be a hex
		// string that yields at least 12 bytes, since nonces copy bytes 8 to 11 from it.
		sgtinCrrfd = ServiceProperties.get("Crrfd.SGTIN", "3014F711A000050000000000");
		sgtinCrrfdBytes = ByteArrayUtils.getBytes(sgtinCrrfd);
		eventBus = vertx.eventBus();
		// LocalMaps in shared data
		handlerIdToWSKey = vertx.sharedData().getLocalMap("access.points.connected.handlerid.wskey");
		// Each getLocalMap name must match the name used by the other verticles sharing this
		// state.
		handlerIdToOTKey = vertx.sharedData().getLocalMap("access.points.connected.handlerid.otkey");
		handlerIdToSecCounterInb = vertx.sharedData().getLocalMap("access.points.connected.handlerid.sec.count.inbound");
		handlerIdToSecCounterOut = vertx.sharedData()
				.getLocalMap("access.points.connected.handlerid.sec.count.outbound");
		confirmedAccessPoints = vertx.sharedData().getLocalMap("access.points.confirmed");
		accessPointLookup = vertx.sharedData().getLocalMap("access.points.connected.sgtin.handlerid");
		accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		routerToMasterAccessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints.router");
		initialRemoteCommAdapterMap = vertx.sharedData()
				.getLocalMap("access.points.connected.sgtin.initial.com.adapter");
		// This map name is owned by the local server side; only removal is done here.
		commAdapterMap = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
		// Holds the local keys the communication side encrypts with for each SGTIN.
		sgtinLocalKeyMap = vertx.sharedData().getLocalMap("devicemanagment.hmip.devices.keys");

		// EventBus message consumers
		Handler<Message<JsonObject>> generateKeyPair = new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> jsonMsg) {
				handleGenerateKeyPair(jsonMsg);
			}
		};

		Handler<Message<JsonObject>> decryptIncomingMessages = new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> jsonMsg) {
				handleDecryptionOfIncomingFrame(jsonMsg);
			}
		};

		Handler<Message<JsonObject>> encryptOutgoingMessages = new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> jsonMsg) {
				handleEncryptionOfOutgoingCalls(jsonMsg);
			}
		};

		Handler<Message<JsonObject>> preprocessDirectCalls = new Handler<Message<JsonObject>>() {
			@Override
			public void handle(Message<JsonObject> jsonMsg) {
				handleOutgoingDirectCalls(jsonMsg);
			}
		};

		// consumers
		eventBus.consumer("access.point.keys.get", generateKeyPair);
		// Key requests expect a reply; the other three addresses are fire-and-forget.
		eventBus.consumer("access.point.incoming.enc", decryptIncomingMessages);
		eventBus.consumer("access.point.outgoing", encryptOutgoingMessages);
		eventBus.consumer("access.point.outgoing.direct.calls", preprocessDirectCalls);
	}

	/**
	 * Handles a request for new key material for one WebSocket handler and replies with it. Each
	 * call overwrites earlier keys and resets both counters, so a repeated request restarts
	 * counter sequencing for that handler.
	 */
	private void handleGenerateKeyPair(Message<JsonObject> jsonMsg) {
		String handlerId = jsonMsg.body().getString("WebSocketHandlerId");
		// Both keys are 16 bytes, which is AES-128 key size for CbcMacAes.
		byte[] webSocketKey = generateRandomBytes(16);
		byte[] oneTimeKey = generateRandomBytes(16);
		// The nonce is only returned in the reply and not stored; frame nonces are built per frame
		// by getEncryptionNonce.
		byte[] nonce = generateRandomBytes(13); // nonce has only 13 bytes
		handlerIdToWSKey.put(handlerId, webSocketKey);
		handlerIdToOTKey.put(handlerId, oneTimeKey);
		// Inbound starts at -1 so the first accepted frame may carry counter 0; outbound starts at
		// 1.
		handlerIdToSecCounterInb.put(handlerId, -1);
		handlerIdToSecCounterOut.put(handlerId, 1);
		if (logger.isTraceEnabled()) {
			logger.trace("SYSTEM: generated keys for communication encryption of Access Point (WebSocket handlerId {})",
					handlerId);
		}
		// output
		JsonObject response = new JsonObject();
		response.put("AccessPointWebSocketKey", webSocketKey);
		response.put("AccessPointOneTimeKey", oneTimeKey);
		response.put("AccessPointNonce", nonce);
		// The reply carries raw byte arrays, which JsonObject encodes as Base64 strings.
		jsonMsg.reply(response);
	}

	/**
	 * Processes one raw frame from an access point. The counter must be set and strictly increase,
	 * frame type selects the payload field, the payload is decrypted and its MIC checked, and only
	 * after a match is the counter stored. Types 3, 4, 5 and 48 are handled here, 50 is dropped
	 * after verification, 255 and other accepted types are republished in clear, and type 34 and
	 * unknown types are dropped without decrypting.
	 */
	private void handleDecryptionOfIncomingFrame(Message<JsonObject> jsonMsg) {
		byte[] hapFrame = jsonMsg.body().getBinary("FrameData");
		long timestamp = jsonMsg.body().getLong("Timestamp");
		String sgtin = jsonMsg.body().getString("AccessPointId");
		String handlerId = jsonMsg.body().getString("WebSocketHandlerId");
		JsonObject unencryptedPayloadForwardMessage = new JsonObject();
		boolean forwardMessage = true;
		// check security counter
		Integer secCntInbIntegerObj = handlerIdToSecCounterInb.get(handlerId);
		// No counter means no key request was made for this handler, so the frame cannot be
		// decrypted.
		if (secCntInbIntegerObj == null) {
			logger.debug("AP {}: security counter not set, frame has been discarded", sgtin);
			return;
		}
		int realCounter = -1;
		try {
			// The frame's counter is read as 4 bytes starting at offset 13; a frame too short for
			// this is dropped.
			realCounter = ByteArrayUtils.readInt(hapFrame, 13, 4);
		} catch (InvalidParameterLengthException iple) {
			logger.trace("Could not decipher data from Access Point with SGTIN " + sgtin, iple);
			return;
		}
		// Replay check: with a stored counter of 5, a frame with 5 or 4 is dropped, while 7 passes
		// and, once verified, stores 7 so later frames need at least 8.
		if (realCounter <= secCntInbIntegerObj.intValue()) {
			logger.debug("AP {}: invalid security counter, frame has been discarded", sgtin);
			return;
		}
		// The first header byte gives the type; the same byte is also the first nonce byte.
		int internalFrameType = AccessPointFrameFactory.getFrameType(hapFrame[0]);
		// handle payload decryption
		if (internalFrameType == 3 || internalFrameType == 255 || internalFrameType == 5 || internalFrameType == 4
				|| internalFrameType == 48 || internalFrameType == 50) {
			// get DestinationRFD
			byte[] frameType = AccessPointFrameFactory.getDataFromFrame(hapFrame, 161);
			// get the Payload
			// special case connection confirm frame: if its MIC does not match,
			// the last payload byte is dropped (workaround for older HAPs)
			byte[] payload;
			// For the connection confirm frame, the payload is first trial-decrypted; on any
			// failure other than a length exception its last byte is removed before the common
			// decryption below runs on it.
			if (internalFrameType == 3) {
				payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, 209);
				try {
					// The trial runs on a clone so the payload decrypted below is not touched.
					byte[] tempPayload = payload.clone();
					byte[] unencryptedData = tempPayload;
					byte[] nonce = new byte[] {};
					byte[] webSocketKey = handlerIdToWSKey.get(handlerId);
					nonce = getEncryptionNonce(frameType, ByteArrayUtils.getBytes(sgtin), sgtinCrrfdBytes, realCounter,
							false);
					if (logger.isTraceEnabled()) {
						logger.trace("--> Decipher with NONCE " + ByteArrayUtils.getHexString(nonce));
					}
					byte[] mic = AccessPointFrameFactory.getDataFromFrame(hapFrame, 162);
					unencryptedData = CbcMacAes.encryptOrDecrypt(webSocketKey, tempPayload, nonce);
					byte[] calculatedMIC = CbcMacAes.calculateMIC(webSocketKey, unencryptedData, nonce);
					if (!Arrays.equals(mic, calculatedMIC)) {
						if (logger.isDebugEnabled())
							logger.debug("Mismatch between received MIC (" + ByteArrayUtils.getHexString(mic)
									+ ") and calculated MIC (" + ByteArrayUtils.getHexString(calculatedMIC) + ")");
						// Throwing here sends control to the catch below that shortens the
						// payload.
						throw new Exception("Calculated MAC integrity code does not match with received MIC.");
					}
				} catch (InvalidParameterLengthException ipl) {
					// ignored
				} catch (Exception e) {
					logger.warn("HAP connection confirm with to short encrption length -> workaround remove it if all HAPs up to date");
					byte[] tempPayload = payload.clone();
					// A payload of n bytes becomes n-1 bytes, keeping bytes 0 to n-2.
					payload = new byte[payload.length - 1];
					for (int i = 0; i < tempPayload.length - 1; i++) {
						payload[i] = tempPayload[i];
					}
				}
				if (logger.isTraceEnabled()) {
					logger.trace("--> Handling 'AccessPointConnectionConfirm' ");
				}
			} else if (internalFrameType == 255) {
				payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, 225);
				if (logger.isTraceEnabled()) {
					logger.trace("--> Handling 'AccessPointProtocolFrame' ");
				}
			} else if (internalFrameType == 4) {
				payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, 241);
				if (logger.isTraceEnabled()) {
					logger.trace("--> Handling 'AccessPointKeyVisualPress' ");
				}
			} else if (internalFrameType == 5) {
				payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, 242);
				if (logger.isTraceEnabled()) {
					logger.trace("--> Handling 'AccessPointFirmwareInfoFrame' ");
				}
			} else if (internalFrameType == 48) {
				payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, 225);
				if (logger.isTraceEnabled()) {
					logger.trace("--> Handling 'AccessPointConfgiurationFrame' ");
				}
			} else if (internalFrameType == 50) {
				payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, 225);
				if (logger.isTraceEnabled()) {
					logger.trace("--> Handling 'AccessPointRoutingConfgiurationFrame' ");
				}
			} else {
				payload = AccessPointFrameFactory.getDataFromFrame(hapFrame, 225);
				if (logger.isWarnEnabled()) {
					logger.warn("--> Handling unknown AccessPoint Frame " + internalFrameType);
				}
			}
			// The received MIC is taken from the frame, separate from the payload, and compared
			// with one computed over the decrypted data.
			byte[] mic = AccessPointFrameFactory.getDataFromFrame(hapFrame, 162);
			if (logger.isTraceEnabled()) {
				logger.trace("--> MIC for frame was delivered as " + ByteArrayUtils.getHexString(mic));
			}
			byte[] nonce = new byte[] {};
			try {
				byte[] unencryptedData = payload;
				// Inbound nonces put the access point SGTIN part first (switch flag false), the
				// reverse of the outgoing order.
				if (internalFrameType != 1) {
					byte[] webSocketKey = handlerIdToWSKey.get(handlerId);
					nonce = getEncryptionNonce(frameType, ByteArrayUtils.getBytes(sgtin), sgtinCrrfdBytes,
							realCounter, false);
					if (logger.isTraceEnabled()) {
						logger.trace("--> Decipher with NONCE " + ByteArrayUtils.getHexString(nonce));
					}
					// CbcMacAes.encryptOrDecrypt is used for both directions with the same key and
					// nonce, so decrypting here mirrors the outgoing encryption.
					unencryptedData = CbcMacAes.encryptOrDecrypt(webSocketKey, payload, nonce);
					// The MIC is computed over the decrypted data, matching the outgoing side
					// where it is computed before encryption.
					byte[] calculatedMIC = CbcMacAes.calculateMIC(webSocketKey, unencryptedData, nonce);
					// verify MIC
					if (!Arrays.equals(mic, calculatedMIC)) {
						if (logger.isDebugEnabled())
							logger.debug("Mismatch between received MIC (" + ByteArrayUtils.getHexString(mic)
									+ ") and calculated MIC (" + ByteArrayUtils.getHexString(calculatedMIC) + ")");
						return;
					}
					// only a verified frame advances the security counter
					handlerIdToSecCounterInb.put(handlerId, realCounter);
				}
				// The decrypted bytes travel under FrameData both to the local handlers and to
				// subscribers of access.point.incoming.
				unencryptedPayloadForwardMessage.put("FrameData", unencryptedData);
			} catch (Exception e) {
				logger.trace("Could not decipher data from Access Point with SGTIN " + sgtin, e);
				return;
			}
			// The handled types are consumed here and not forwarded; type 255 and any other
			// accepted type fall through to the publish below.
			if (internalFrameType == 3) {
				handleIncomingAccessPointConnectionConfirmFrame(sgtin, handlerId, unencryptedPayloadForwardMessage);
				forwardMessage = false;
			} else if (internalFrameType == 4) {
				// The notification carries only the first decrypted byte of the key press payload.
				AccessPointKeyPressNotificationDTO notification = new AccessPointKeyPressNotificationDTO(sgtin,
						CALLER_ID, -1, BackendNotificationType.ACCESS_POINT_KEYPRESS,
						unencryptedPayloadForwardMessage.getBinary("FrameData")[0]);
				eventBus.publish("backend.notification.hmip", notification.toJson());
				forwardMessage = false;
			} else if (internalFrameType == 5) {
				handleIncomingAccesspointFirmwareInfoFrame(sgtin, unencryptedPayloadForwardMessage);
				forwardMessage = false;
			} else if (internalFrameType == 48) {
				handleIncomingAccessPointConfigurationFrame(sgtin, unencryptedPayloadForwardMessage);
				forwardMessage = false;
			} else if (internalFrameType == 50) {
				// Routing configuration frames are verified and advance the counter but go no
				// further.
				forwardMessage = false;
			} else {
				forwardMessage = true;
			}
		} else {
			// These types are not decrypted, so the counter is not advanced even though it was
			// checked above.
			if (internalFrameType == 34) {
				logger.trace("AP {}: got PONG response from Access Point", sgtin);
			} else {
				logger.warn("SYSTEM: discarded unknown Access Point frame from AP {}", sgtin);
			}
			forwardMessage = false;
		}
		// Forwarded frames get the original timestamp and SGTIN added to the decrypted data.
		if (forwardMessage) {
			unencryptedPayloadForwardMessage.put("Timestamp", timestamp);
			unencryptedPayloadForwardMessage.put("AccessPointId", sgtin);
			eventBus.publish("access.point.incoming", unencryptedPayloadForwardMessage);
		}
		// Cloud Server Metrics
		JsonObject inboundMsgMetrics = new JsonObject();
		// Reached for every frame that passes the counter check and is not rejected by a later
		// return.
		inboundMsgMetrics.put("action", "mark");
		inboundMsgMetrics.put("name", "inbound messages <--");
		eventBus.send("cbcs.cloud.metrics", inboundMsgMetrics);
	}

	/**
	 * Registers or updates the access point after a verified connection confirm and decides the
	 * next step. Version fields come from the payload, and bytes 17 and 18 carry the reset flags.
	 * A first connect after reset triggers a full reset. A router waiting to connect starts a key
	 * exchange with its master. Any other access point is persisted and gets a new initial comm
	 * adapter.
	 */
	private void handleIncomingAccessPointConnectionConfirmFrame(String sgtin, String handlerId,
			JsonObject unencryptedPayloadForwardMessage) {
		byte[] confirmPayload = unencryptedPayloadForwardMessage.getBinary("FrameData");
		// add to confirmed access points list
		confirmedAccessPoints.put(sgtin, System.currentTimeMillis());
		// get or create AccessPoint with ID and register in device management
		// data
		ShareableHMIPAccessPoint accessPoint;
		// A new access point is created only if the shared map has none, so first connect time is
		// set once.
		if (accessPointMap.get(sgtin) == null) {
			accessPoint = new ShareableHMIPAccessPoint(vertx, sgtin);
			// set first connect to now
			accessPoint.setFirstConnectTimestamp(System.currentTimeMillis());
			// A known router entry gives the new access point its master; otherwise an entry built
			// from the SGTIN twice is stored.
			if (routerToMasterAccessPointMap.get(sgtin) != null) {
				ShareableRouterMetaData routerMetaData = routerToMasterAccessPointMap.get(sgtin);
				accessPoint.setMasterId(routerMetaData.getMasterAccessPointId());
			} else {
				// This runs for every SGTIN without an entry, so later configuration frames can
				// find router metadata for it.
				routerToMasterAccessPointMap.put(sgtin, new ShareableRouterMetaData(sgtin, sgtin));
			}
			// Routers with a master start in WAIT_TO_CONNECT, which later selects the key exchange
			// branch below.
			if (accessPoint.hasMaster()) {
				accessPoint.setLanRouterState(LanRouterState.WAIT_TO_CONNECT);
			}
			accessPointMap.put(sgtin, accessPoint);
			if (logger.isTraceEnabled()) {
				logger.trace("AP {}: Access Point was put to device management", sgtin);
			}
		} else {
			accessPoint = accessPointMap.get(sgtin);
		}

		// Must run before persisting so the access point has an address.
		validateAndCalculateAddressIfNeeded(accessPoint);
		// add information about version
		IVersionInformation versionInformation = accessPoint.getVersionInformation();
		// Each version field is parsed from the same confirm payload by the parser's confirm
		// readers.
		versionInformation.setHardwareVersion(versionParser.getHWVersionConfirm(confirmPayload));
		versionInformation.setLocalBootloaderVersion(versionParser.getLBVersionConfirm(confirmPayload));
		versionInformation.setWebBootloaderVersion(versionParser.getWBVersionConfirm(confirmPayload));
		// set application firmware version of access point to the shareable
		Firmware applicationVersion = versionParser.getAppVersionConfirm(confirmPayload);
		versionInformation.setApplicationVersionAsMajorMinorPatch(applicationVersion.getVersionAsMajorMinorPatch());
		versionInformation.setApplicationVersion(applicationVersion.getVersion());
		// set the coprocessor firmware version of the access point
		versionInformation.setCoprocessorBootloaderVersionAsMajorMinorPatch(
				versionParser.getCoProBLVersionConfirm(confirmPayload));
		versionInformation.setCoprocessorApplicationVersionAsMajorMinorPatch(
				versionParser.getCoProAppVersionConfirm(confirmPayload));
		logger.debug("AP {}: Access Point has application firmware version {}", accessPoint.getID(),
				versionInformation.getApplicationVersionAsMajorMinorPatch());
		// Byte 17 of the decrypted payload sets the flag read by wasFirstConnectAfterReset()
		// below.
		accessPoint.setFirstConnectionAfterReset(confirmPayload[17]);
		if (accessPoint.hasMaster()) {
			logger.debug("AP {}: Router Access Point {} established a connection current state {}",
					accessPoint.getMasterId(), accessPoint.getID(), accessPoint.getLanRouterState());
		}
		// A pending update on a router moves it to waiting for the coprocessor and sends a
		// firmware update command through the direct calls address, which ends in
		// handleEncryptionOfOutgoingCalls.
		if ((accessPoint.getLanRouterState() == LanRouterState.ROUTER_ACTIVE_UPDATE_REQUESTED
				|| accessPoint.getLanRouterState() == LanRouterState.ROUTER_OFFLINE_UPDATE_REQUESTED)
				&& accessPoint.hasMaster()) {
			accessPoint.setLanRouterState(LanRouterState.WAIT_TO_INITIALIZE_COPROZESSOR);
			accessPoint.setBlockingResetTimeStamp(System.currentTimeMillis());
			JsonObject obj = new JsonObject();
			obj.put("accesspoint.id", accessPoint.getID());
			obj.put("access.point.command", "access.point.command.firmware.update");
			vertx.eventBus().send("access.point.outgoing.direct.calls", obj);
		}
		// Byte 18 is the coprocessor reset flag.
		byte coprocessorReset = confirmPayload[18];
		// A nonzero flag or a finished backup marks the network key for restore.
		if (coprocessorReset != 0
				|| accessPoint.getNwkExchangeState() == AccessPointNetworkKeyExchangeState.BACKUP_DONE) {
			accessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.RESTORE_NEEDED);
		}
		if (accessPoint.wasFirstConnectAfterReset()) {
			logger.info("AP {}: Access Point first connect after a reset", accessPoint.getID());
			eventBus.publish("backend.notification.hmip",
					new AccessPointNotificationDTO(sgtin, CALLER_ID, -1, BackendNotificationType.ACCESS_POINT_RESET)
							.toJson());
			// The reset branch takes priority over both router key exchange and normal adapter
			// setup.
			performReset(accessPoint, handlerId);
		} else if ((accessPoint.getLanRouterState() == LanRouterState.WAIT_TO_CONNECT
				|| accessPoint.getLanRouterState() == LanRouterState.KEY_EXCHANGE_REQUESTED)
				&& accessPoint.hasMaster()) {
			// perform key exchange with primary Access Point
			accessPoint.setLanRouterState(LanRouterState.KEY_EXCHANGE_REQUESTED);
			// The ROUTER_INIT command goes to the master's id and names this router as target; its
			// command id is a random non-negative int.
			AccessPointRouterCommandDTO accessPointExchange = new AccessPointRouterCommandDTO(accessPoint.getMasterId(),
					"ROUTER_INIT", random.nextInt(Integer.MAX_VALUE), accessPoint.getID());
			vertx.eventBus().send("backend.command.hmip", accessPointExchange.toJson());
			PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT, accessPoint.getID());
			eventBus.send("persistence.hmip", commandDTO.toJson());
		} else {
			// add Access Point to persistence service
			PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT, accessPoint.getID());
			eventBus.send("persistence.hmip", commandDTO.toJson());
			// generate the InitialCommAdapter for Access Point
			try {
				logger.debug("AP {}: Generating InitialCommAdapter for Access Point", sgtin);
				// remove existing comm adapter if present
				if (commAdapterMap.get(sgtin) != null) {
					commAdapterMap.remove(sgtin);
				}
				initialRemoteCommAdapterMap.put(sgtin, new HomeMaticIPTRXRemoteInitialCommAdapter(vertx, sgtin));
			} catch (Exception e) {
				// Adapter creation failure asks the connection owner to close the WebSocket with a
				// reason code.
				eventBus.publish("access.point.connection.terminate", new JsonObject().put("AccessPointId", sgtin)
						.put("connectionTerminateEventOrigin", "connectionTerminateReasonAdapterInitFailed")
						.put("connectionTerminateDetail", "SERVER_DISCONNECT_ADAPTER_INIT_FAILED"));
			}
		}
	}

	/**
	 * Gives an access point without an address a random 3-byte one. The first byte must lie in
	 * 0xb0 to 0xbf, the hex string must differ from the master's address, and it must not be a key
	 * of the relevant device map. For a router, the master's device map is checked, so a router's
	 * address does not collide with any device of its primary. Draws are repeated until all checks
	 * pass, so about 15 of every 16 draws fail the range test alone.
	 */
	private void validateAndCalculateAddressIfNeeded(ShareableHMIPAccessPoint accessPoint) {
		// assign a device address if the Access Point has none yet
		if (accessPoint.getAddress() == null) {
			// Buffer reused by every draw; addressString holds the accepted value.
			byte[] newAddress = new byte[3];
			boolean addressIsValid = false;
			Random r = new Random();
			String addressString = null;
			// address that must not be assigned: the master's
			String masterAddress = null;
			Map<String, HMIPDevice> knownAddresses;
			// With a master, both the master's address and its device map are used for the checks.
			if (accessPoint.hasMaster()) {
				ShareableHMIPAccessPoint masterAccessPoint = accessPointMap.get(accessPoint.getMasterId());
				masterAddress = masterAccessPoint.getAddress();
				// in case this is a Router Access Point, the device addresses
				// of its master need to be respected
				knownAddresses = masterAccessPoint.getDeviceMap();
			} else {
				knownAddresses = accessPoint.getDeviceMap();
			}
			// The loop has no cap; it ends only when a draw passes every check.
			while (!addressIsValid) {
				addressIsValid = true;
				r.nextBytes(newAddress);
				// first byte of a valid address must be in range 0xb0..0xbf
				if ((newAddress[0] & 0xff) >= 0xc0 || (newAddress[0] & 0xff) < 0xb0) {
					addressIsValid = false;
				} else {
					// For example, bytes b4 1a 07 give the string compared below; a first byte of
					// 0xc3 is rejected before this point.
					addressString = ByteArrayUtils.getHexString(newAddress);
					// validate uniqueness now. address must not match master
					// address
					if (addressString.equals(masterAddress))
						addressIsValid = false;
					else
						// address must not match with any known address
						for (String knownAddress : knownAddresses.keySet()) {
							if (knownAddress.equals(addressString)) {
								addressIsValid = false;
								break;
							}
						}
					// final log entry if everything was validated fine
					if (addressIsValid && logger.isDebugEnabled()) {
						logger.trace("AP {}: Master {} new assigned address {}", accessPoint.getID(),
								accessPoint.getMasterId(), addressString);
					}
				}
			}
			// Set only when the loop accepted a value, so an existing address is never replaced.
			accessPoint.setAddress(addressString);
		}
	}

	/**
	 * Stores the available-version details from a firmware info frame on the access point's
	 * version information and tells the backend whether an update exists and which pack version it
	 * offers. It expects the access point to be in accessPointMap already.
	 */
	private void handleIncomingAccesspointFirmwareInfoFrame(String sgtin,
			JsonObject unencryptedPayloadForwardMessage) {
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(sgtin);
		IVersionInformation versionInformation = accessPoint.getVersionInformation();
		byte[] firmwareInfoPayload = unencryptedPayloadForwardMessage.getBinary("FrameData");
		// Each field is read from the same decrypted payload by the parser's info readers.
		versionInformation.setNewVersionAvailable(versionParser.isNewVersionInfo(firmwareInfoPayload));
		versionInformation.setAvailableApplicationVersion(versionParser.getAppVersionInfo(firmwareInfoPayload));
		versionInformation.setPackVersion(versionParser.getPackVersioninfo(firmwareInfoPayload));
		versionInformation.setAvailableLocalBootloaderVersion(versionParser.getLBVersionInfo(firmwareInfoPayload));
		versionInformation.setAvailableWebBootloaderVersion((versionParser.getWBVersionInfo(firmwareInfoPayload)));
		versionInformation.setAvailableCoprocessorApplicationVersion(
				versionParser.getCoProAppVersionInfo(firmwareInfoPayload));
		// now notify the Backend
		AccessPointFirmwareInformationNotificationDTO notification = new AccessPointFirmwareInformationNotificationDTO(
				sgtin, CALLER_ID, -1, BackendNotificationType.ACCESS_POINT_FIRMWARE_INFORMATION,
				versionInformation.isNewVersionAvailable(), versionInformation.getPackVersion());
		// Published so every listener on the backend notification address receives it.
		eventBus.publish("backend.notification.hmip", notification.toJson());
		logger.debug("AP {}: received firmware information (update available: {} / pack version: {})", sgtin,
				versionInformation.isNewVersionAvailable(), versionInformation.getPackVersion());
	}

	/**
	 * Drives the three-step router mode setup, only while a router with a master is in
	 * RECONFIGURE_ROUTER_MODE and the first byte is 0x3e. The second byte picks the step: 0x73
	 * carries parameter descriptions and triggers a value request, 0x64 carries current values and
	 * triggers a write of new values prefixed by 0x44, and 0x44 carries the write result. Frames
	 * outside this state or format are ignored.
	 */
	private void handleIncomingAccessPointConfigurationFrame(String sgtin,
			JsonObject unencryptedPayloadForwardMessage) {
		byte[] configurationPayload = unencryptedPayloadForwardMessage.getBinary("FrameData");
		logger.debug("AP {}: received configuration frame {}", sgtin, ByteArrayUtils.getHexString(configurationPayload));
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(sgtin);
		// Nested checks mean any mismatch drops the frame with no reply.
		if (accessPoint.hasMaster()) {
			if (accessPoint.getLanRouterState() == LanRouterState.RECONFIGURE_ROUTER_MODE) {
				// The primary is looked up before the step is picked because the value step needs
				// its address.
				if (configurationPayload[0] == 0x3e) {
					ShareableHMIPAccessPoint primaryAccessPoint = accessPointMap.get(accessPoint.getMasterId());
					if (configurationPayload[1] == 0x73) {
						// Descriptions are text after the first 3 bytes, entries split by ';'; for
						// example "a,b;;c" yields "a,b" and "c", and only "a,b" is parsed since
						// entries need a comma.
						String parameterString = new String(configurationPayload, 3, configurationPayload.length - 3);
						Map<String, DeviceConfigurationParameter> parameters = new HashMap<>();
						for (String parameter : parameterString.split(";")) {
							// Entries that fail to parse are logged and skipped, so the map may
							// hold fewer parameters than described.
							if (parameter != null && !parameter.isEmpty() && parameter.contains(",")) {
								try {
									DeviceConfigurationParameter deviceConfigurationParameter = new DeviceConfigurationParameter(
											parameter);
									parameters.put(deviceConfigurationParameter.getId(), deviceConfigurationParameter);
								} catch (Exception ex) {
									logger.warn("AP {}: Could not parse parameter description {} Reason: {}", sgtin,
											parameter, ex.getMessage());
								}
							}
						}
						// Replaces any earlier description set for this SGTIN.
						accessPointConfigurationMap.put(sgtin, parameters);
						// request the current parameter values
						JsonObject obj = new JsonObject();
						obj.put("accesspoint.id", sgtin);
						obj.put("access.point.command", "access.point.command.configuration");
						// These two bytes are the value request; the reply comes back as a 0x64
						// configuration frame.
						obj.put("frame.data", new byte[] { 0x64, 0x2a });
						vertx.eventBus().send("access.point.outgoing.direct.calls", obj);
					} else if (configurationPayload[1] == 0x64) {
						ShareableRouterMetaData routerMetaData = routerToMasterAccessPointMap.get(sgtin);
						// Descriptions from the earlier 0x73 step; values are decoded against them
						// starting at payload offset 2.
						Map<String, DeviceConfigurationParameter> parameters = accessPointConfigurationMap.get(sgtin);
						Map<String, Object> newValues = new HashMap<>();
						try {
							// A decoding failure ends the step with a warning and nothing is sent.
							Map<String, Object> parameterValues = DeviceConfigurationEncoder.getParameterValues(parameters,
									configurationPayload, 2);
							for (String parameterId : parameters.keySet()) {
								DeviceConfigurationParameter parameter = parameters.get(parameterId);
								Object value = parameterValues.get(parameterId);
								logger.debug(
										"AP {}: Received device configuration parameter id: {} name: {} value: {}", sgtin,
										parameterId, parameter.getName(), value);
								// The router is pointed at its primary's address, read as a long
								// from its hex bytes.
								if (PARAMETER_NAME_CR_RFD_ADDRESS.equals(parameter.getName())) {
									byte[] primaryAddressBytes = ByteArrayUtils
											.getBytes(primaryAccessPoint.getAddress());
									// For example, a primary address string b41a07 gives 3 bytes
									// and the long 0xb41a07.
									newValues.put(parameterId, ByteArrayUtils.readLong(primaryAddressBytes, 0,
											primaryAddressBytes.length));
								} else if (PARAMETER_NAME_ROUTER_MODE.equals(parameter.getName())) {
									// Mode 2 when this SGTIN is its own master, mode 1 otherwise.
									if (sgtin.equals(accessPoint.getMasterId())) {
										// primary
										newValues.put(parameterId, Integer.valueOf(2));
									} else {
										// slave
										newValues.put(parameterId, Integer.valueOf(1));
									}
								} else if (PARAMETER_NAME_CU_SGTIN.equals(parameter.getName())) {
									// Only non-primary access points get the master's SGTIN
									// written.
									if (!sgtin.equals(accessPoint.getMasterId())) {
										newValues.put(parameterId, accessPoint.getMasterId());
									}
								} else if (PARAMETER_NAME_CONNECTION_ENC_MODE.equals(parameter.getName())
										&& routerMetaData != null && routerMetaData.isUseLocalKey()) {
									// Applies only when router metadata exists and asks for local
									// key use.
									logger.debug("AP {}: reconfigure Lan Router to use local key", sgtin);
									newValues.put(parameterId, Integer.valueOf(1));
									// The key is stored under the metadata's access point id,
									// which communication adapters look up when encrypting.
									sgtinLocalKeyMap.put(routerMetaData.getAccessPointId(),
											routerMetaData.getLocalKey());
								}
							}
						} catch (Exception ex) {
							logger.warn("AP {}: Could not parse parameters Reason: {}", sgtin, ex.getMessage());
							return;
						}
						try {
							// Only parameters listed in newValues are written.
							byte[] frameData = DeviceConfigurationEncoder.getParameterBytes(parameters, newValues);
							JsonObject obj = new JsonObject();
							obj.put("accesspoint.id", sgtin);
							obj.put("access.point.command", "access.point.command.configuration");
							// The 0x44 prefix marks the write; the router answers with a 0x44
							// frame handled in the next branch.
							obj.put("frame.data", ArrayUtils.addAll(new byte[] { 0x44 }, frameData));
							vertx.eventBus().send("access.point.outgoing.direct.calls", obj);
						} catch (Exception ex) {
							logger.warn("AP {}: Could not parse parameters Reason: {}", sgtin, ex.getMessage());
						}
					} else if (configurationPayload[1] == 0x44) {
						// A zero status byte leaves the state unchanged and nothing is sent.
						if (configurationPayload[2] != 0) {
							if (sgtin.equals(accessPoint.getMasterId())) {
								// Primary
								accessPoint.setLanRouterState(LanRouterState.PRIMARY);
							} else {
								// slave
								accessPoint.setLanRouterState(LanRouterState.ROUTER_OFFLINE);
							}
							// Persisting records the new LAN router state.
							PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(
									PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, accessPoint.getID());
							vertx.eventBus().send("persistence.hmip", saveCommandDTO.toJson());
							// Access points at or above this application version get a close
							// command with a reconnect time; older ones have their lookup entry
							// deleted and their WebSocket terminated.
							if (accessPoint.getVersionInformation().getApplicationVersion() >= 0x00020009) {
								JsonObject obj = new JsonObject();
								obj.put("accesspoint.id", accessPoint.getID());
								obj.put("access.point.command", "access.point.command.close");
								obj.put("frame.data", ROUTER_RECONNECT_TIME);
								vertx.eventBus().send("access.point.outgoing.direct.calls", obj);
							} else {
								// remove mapping sgtin -> handlerId
								JsonObject lookupDeleteMsg = new JsonObject();
								// Lookup removal is requested before the terminate event so no
								// outgoing frame routes to the closing handler.
								lookupDeleteMsg.put("AccessPointId", sgtin);
								eventBus.send("access.point.lookup.delete", lookupDeleteMsg);
								// close websocket
								JsonObject terminateConnectionMsg = new JsonObject();
								terminateConnectionMsg.put("AccessPointId", sgtin);
								terminateConnectionMsg.put("connectionTerminateEventOrigin",
										"connectionTerminateReasonInitializedDataTransfer");
								eventBus.publish("access.point.connection.terminate", terminateConnectionMsg);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Encrypts a clear payload for one access point and sends the framed result to the handler
	 * owning its connection. The handler is found through accessPointLookup, with nothing sent
	 * when none is found. DirectCommand picks the frame type, and the outbound counter is used in
	 * the nonce and frame, then advanced. Failures are logged at trace level and the frame is
	 * dropped.
	 */
	private void handleEncryptionOfOutgoingCalls(Message<JsonObject> jsonMsg) {
		String accessPointId = jsonMsg.body().getString("AccessPointId");
		byte[] payload = jsonMsg.body().getBinary("FrameData");
		String directCommand = jsonMsg.body().getString("DirectCommand", "");
		// which handler holds this SGTIN
		String handlerId = accessPointLookup.get(accessPointId);
		// Without a handler the access point is not connected here and the payload is dropped with
		// no log.
		if (handlerId != null) {
			// keys and counters only for handlerId
			byte[] webSocketKey = handlerIdToWSKey.get(handlerId);
			AccessPointFrameFactory frameFactory = new AccessPointFrameFactory();
			try {
				byte[] sgtinAP = ByteArrayUtils.getBytes(accessPointId);
				// Unboxed directly, so a handler without a stored counter throws and ends in the
				// catch below.
				int counter = handlerIdToSecCounterOut.get(handlerId);
				// frame type depends on the direct command
				int frameType = 255;
				// An empty or unknown DirectCommand uses 255, the same type incoming frames use
				// for protocol data.
				switch (directCommand) {
				case "PingAccessPoint":
					frameType = 32;
					break;
				case "PerformFirmwareUpdate":
					frameType = 6;
					break;
				case "Configuration":
					frameType = 48;
					break;
				case "RouterConfiguration":
					frameType = 50;
					break;
				case "Close":
					frameType = 54;
					break;
				default:
					frameType = 255;
					break;
				}
				// The header is only built so getEncryptionNonce can take its first byte as the
				// frame type.
				byte[] header = frameFactory.createFrameHeader(frameType, sgtinCrrfdBytes,
						AccessPointFrameFactory.NOMIC, AccessPointFrameFactory.NOMIC);
				// The switch flag true puts the server SGTIN part before the access point part, so
				// inbound and outbound nonces differ even for equal counters.
				byte[] nonce = getEncryptionNonce(header, sgtinAP, sgtinCrrfdBytes, counter, true);
				byte[] byteCounter = ByteArrayUtils.getBytes(counter, 4);
				// The MIC is taken over the clear payload before encryption, matching the check in
				// handleDecryptionOfIncomingFrame.
				byte[] MIC = CbcMacAes.calculateMIC(webSocketKey, payload, nonce);
				// The counter is sent in clear as 4 bytes so the receiver can build the same
				// nonce.
				byte[] encPayload = CbcMacAes.encryptOrDecrypt(webSocketKey, payload, nonce);
				if (logger.isTraceEnabled()) {
					logger.trace("--> Cipher with NONCE " + ByteArrayUtils.getHexString(nonce));
					logger.trace("--> Calculated MAC integrity code " + ByteArrayUtils.getHexString(MIC));
					logger.trace(
							"--> Outbound security counter [" + counter + "] (SGTINap " + accessPointId + " / handlerId "
									+ handlerId + ")");
				}
				// increase counter
				counter++;
				// Advanced before sending, so a failure after this point still uses up the counter
				// value.
				handlerIdToSecCounterOut.replace(handlerId, counter);
				// attach HAP header and send
				byte[] protocolFrame = frameFactory.createAccessPointFrame(frameType, sgtinAP, encPayload, byteCounter,
						MIC);
				// The handler id is also the event bus address of the WebSocket handler, which
				// receives the frame as a Buffer.
				eventBus.send(handlerId, Buffer.buffer(protocolFrame));
				if (logger.isTraceEnabled()) {
					logger.trace("--> Dispatched Protocol Frame to HAP " + ByteArrayUtils.getHexString(protocolFrame));
				}
				// Cloud Server Metrics
				JsonObject outboundMsgMetrics = new JsonObject();
				outboundMsgMetrics.put("action", "mark");
				outboundMsgMetrics.put("name", "outbound messages -->");
				eventBus.send("cbcs.cloud.metrics", outboundMsgMetrics);
			} catch (Exception e) {
				logger.trace("--> Could not cipher and send Protocol Frame to HAP", e);
			}
		}
	}

	/**
	 * Maps a direct command name to the DirectCommand and FrameData that
	 * handleEncryptionOfOutgoingCalls expects, then forwards the result there. A missing command
	 * defaults to firmware update, whose payload is 16 fresh random bytes. The other known
	 * commands pass frame.data through. An unknown command forwards only the access point id,
	 * adding neither DirectCommand nor FrameData.
	 */
	private void handleOutgoingDirectCalls(Message<JsonObject> jsonMsg) {
		String accessPointId = jsonMsg.body().getString("accesspoint.id");
		JsonObject forwardMsg = new JsonObject();
		forwardMsg.put("AccessPointId", accessPointId);
		String command = jsonMsg.body().getString("access.point.command", "access.point.command.firmware.update");
		switch (command) {
		case "access.point.command.firmware.update":
			forwardMsg.put("FrameData", generateRandomBytes(16));
			forwardMsg.put("DirectCommand", "PerformFirmwareUpdate");
			break;
		case "access.point.command.configuration":
			forwardMsg.put("DirectCommand", "Configuration");
			forwardMsg.put("FrameData", jsonMsg.body().getBinary("frame.data"));
			break;
		case "access.point.command.router.configuration":
			forwardMsg.put("DirectCommand", "RouterConfiguration");
			forwardMsg.put("FrameData", jsonMsg.body().getBinary("frame.data"));
			break;
		case "access.point.command.close":
			forwardMsg.put("DirectCommand", "Close");
			forwardMsg.put("FrameData", jsonMsg.body().getBinary("frame.data"));
			break;
		default:
			break;
		}
		// Sent, not published, so one consumer of access.point.outgoing gets each command.
		vertx.eventBus().send("access.point.outgoing", forwardMsg);
	}

	/**
	 * Deletes a given Access Point and all its connected devices from the local
	 * device management information and closes the WebSocket connection.
	 * 
	 * @param accessPoint
	 *            Access Point to reset
	 */
	@SuppressWarnings("unused")
	protected void performReset(ShareableHMIPAccessPoint accessPoint, String handlerId) {
		// Marking the access point disconnected happens first, before any removal, so code reading
		// the shared object sees the change.
		accessPoint.setConnected(false);
		LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData()
				.getLocalMap("devicemanagement.hmip.accesspoints");
		LocalMap<String, ShareableHMIPDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		// remove each device
		for (HMIPDevice device : accessPoint.getDeviceMap().values()) {
			// Each device is deleted from persistence and from the shared device map one by one.
			PersistenceDeviceCommandDTO deviceCommandDTO = new PersistenceDeviceCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE, device.getID());
			vertx.eventBus().send("persistence.hmip", deviceCommandDTO.toJson());
			devices.remove(device.getID());
		}
		// remove access point
		PersistenceAccessPointCommandDTO commandDTO = new PersistenceAccessPointCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_ACESS_POINT, accessPoint.getID());
		vertx.eventBus().send("persistence.hmip", commandDTO.toJson());
		// Same local map as accessPointMap, fetched again by name.
		accessPoints.remove(accessPoint.getID());
		// remove mapping sgtin -> handlerId
		JsonObject lookupDeleteMsg = new JsonObject();
		lookupDeleteMsg.put("AccessPointId", accessPoint.getID());
		vertx.eventBus().send("access.point.lookup.delete", lookupDeleteMsg);
		// close websocket
		JsonObject terminateConnectionMsg = new JsonObject();
		terminateConnectionMsg.put("AccessPointId", accessPoint.getID());
		terminateConnectionMsg.put("connectionTerminateEventOrigin", "connectionTerminateReasonAccessPointReset");
		// Published so every listener on the terminate address can close its side.
		vertx.eventBus().publish("access.point.connection.terminate", terminateConnectionMsg);
	}

	/**
	 * Builds the 13-byte nonce: the frame type byte, bytes 8 to 11 of one SGTIN, bytes 8 to 11 of
	 * the other, and the 4-byte counter. Inbound (flag false) puts the access point part first;
	 * outbound (flag true) puts the server part first. For counter 7 the last four bytes are 00 00
	 * 00 07, assuming ByteArrayUtils writes big-endian.
	 */
	private byte[] getEncryptionNonce(byte[] header, byte[] sgtinAP, byte[] sgtinRFD, int secCounter,
			boolean switchSGTINposition) {
		// Only the first header byte is used, so any array whose first byte is the frame type
		// works here.
		byte[] frameType = new byte[] { header[0] };
		// Both SGTINs must yield at least 12 bytes for this range.
		byte[] lastOfSGTINap = Arrays.copyOfRange(sgtinAP, 8, 12);
		byte[] lastOfSGTINrfd = Arrays.copyOfRange(sgtinRFD, 8, 12);
		byte[] securityCounter = ByteArrayUtils.getBytes(secCounter, 4);
		// switch position of the SGTIN parts if requested
		if (switchSGTINposition) {
			// Outbound order: type, server part, access point part, counter.
			byte[] nonceFirstPart = ArrayUtils.addAll(frameType, lastOfSGTINrfd);
			byte[] nonceSecondPart = ArrayUtils.addAll(lastOfSGTINap, securityCounter);
			return ArrayUtils.addAll(nonceFirstPart, nonceSecondPart);
		} else {
			// Inbound order: type, access point part, server part, counter.
			byte[] nonceFirstPart = ArrayUtils.addAll(frameType, lastOfSGTINap);
			byte[] nonceSecondPart = ArrayUtils.addAll(lastOfSGTINrfd, securityCounter);
			return ArrayUtils.addAll(nonceFirstPart, nonceSecondPart);
		}
	}

	/**
	 * Fills a new array of the given length from the shared SecureRandom.
	 */
	private byte[] generateRandomBytes(int length) {
		byte[] ivBytes = new byte[length];
		random.nextBytes(ivBytes);
		return ivBytes;
	}
}
