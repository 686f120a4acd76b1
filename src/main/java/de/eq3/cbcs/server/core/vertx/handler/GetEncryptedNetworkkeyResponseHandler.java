/*
 * Carries out the swap of an old access point for a new one. handle parses the encrypted network
 * key from an event bus reply and sends it, with the nonce and MIC stored for the new access
 * point, to the key server through KeyServerOperation. The key server's answer comes back through
 * the Observer callback update, which replaces parts of the key and calls
 * handleNetworkKeyExchange. That method moves devices, routers and settings to the new access
 * point and sends each change to "persistence.hmip". A shared reply handler counts the replies and
 * then publishes a success or rejected notification on "backend.notification.hmip". State lives in
 * three Vert.x local maps and the counters below.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.devicemanagement.HMIPAccessPoint;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.keyserver.AccessPointExchangeMetaData;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerOperation;
import de.eq3.cbcs.server.core.vertx.keyserver.KeyServerReplyAndInclusionDataContainer;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointExchangeNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class GetEncryptedNetworkkeyResponseHandler implements Handler<AsyncResult<Message<JsonObject>>>, Observer {

	private final Vertx vertx;
	private final HMIPAccessPoint oldAccessPoint;
	private final HMIPAccessPoint newAccessPoint;
	private final String callerID;
	private final int requestID;
	/**
	 * Filled from the reply in handle, partly overwritten in update with key server values, then
	 * stored by handleNetworkKeyExchange; update needs handle to have run first.
	 */
	private EncryptedNetworkKey encryptedNetworkKey;
	/**
	 * Keyed by the new access point's ID; handle needs an entry there for the key server request,
	 * otherwise the exchange is rejected.
	 */
	private final LocalMap<String, AccessPointExchangeMetaData> accessPointExchangeMetadatas;
	/**
	 * Keyed by access point ID; an entry may carry a Vert.x timer ID, where 0 is treated as no
	 * timer.
	 */
	private final LocalMap<String, ShareableAccessPointBlackListItem> blackListAccessPoints;
	/**
	 * Access points keyed by ID; router entries are changed and the old access point's entry is
	 * removed during the exchange.
	 */
	private final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
	/**
	 * Counts persistence replies; the outcome is decided once it reaches
	 * expectedPersistenceCounter, which handleNetworkKeyExchange sets before sending any command.
	 */
	private int persistenceCounter = 0;
	private int expectedPersistenceCounter = 0;
	/**
	 * Sticky: once one reply fails, the whole exchange ends as rejected even if later replies
	 * succeed.
	 */
	private boolean persistenceFailed = false;

	public GetEncryptedNetworkkeyResponseHandler(final Vertx vertx, final HMIPAccessPoint oldAccessPoint,
			final HMIPAccessPoint newAccessPoint, final String callerID, final int requestID) {
		this.vertx = vertx;
		this.oldAccessPoint = oldAccessPoint;
		this.newAccessPoint = newAccessPoint;
		this.callerID = callerID;
		this.requestID = requestID;
		// Local maps looked up by name are shared by all code in this Vert.x instance using the
		// same name.
		this.accessPointExchangeMetadatas = vertx.sharedData()
				.getLocalMap("server.hmip.core.access.point.exchange.metadata");
		this.blackListAccessPoints = vertx.sharedData()
				.<String, ShareableAccessPointBlackListItem>getLocalMap("server.hmip.core.access.point.blacklist");
		this.accessPointMap = vertx.sharedData()
				.<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints");
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////////
	// EventBus Handler
	//
	private Handler<AsyncResult<Message<JsonObject>>> persistenceResponseHandler = new Handler<AsyncResult<Message<JsonObject>>>() {

		@Override
		public void handle(final AsyncResult<Message<JsonObject>> event) {
			// Every persistence command sent by handleNetworkKeyExchange uses this handler, so
			// each reply adds one here.
			persistenceCounter++;
			// A failed send short-circuits before result() is read; a reply without a "success"
			// field counts as failed.
			persistenceFailed |= event.failed() || !event.result().body().getBoolean("success", false);

			// Example: storing the key, 3 devices and 2 routers gives 1 + 3 + 2 + 2 = 8 expected
			// replies, so the eighth reply decides success or rejection.
			if (persistenceCounter >= expectedPersistenceCounter && persistenceFailed) {
				sendBackendNAKResponseObject();
			} else if (persistenceCounter >= expectedPersistenceCounter) {
				final AccessPointExchangeNotificationDTO notification = new AccessPointExchangeNotificationDTO(
						oldAccessPoint.getID(), callerID, requestID,
						BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL, newAccessPoint.getID());
				vertx.eventBus().publish("backend.notification.hmip", notification.toJson());

				// On success the blacklist entries are cleared only when ServerProxySupport is
				// off; the rejection path clears them unconditionally.
				if (!ServiceProperties.getBool("ServerProxySupport")) {
					if (blackListAccessPoints.get(oldAccessPoint.getID()) != null) {
						// A pending timer is cancelled before its entry is removed, so it cannot
						// fire for an entry that is gone.
						if (blackListAccessPoints.get(oldAccessPoint.getID()).getTimerId() != 0) {
							vertx.cancelTimer(blackListAccessPoints.get(oldAccessPoint.getID()).getTimerId());
						}
						blackListAccessPoints.remove(oldAccessPoint.getID());
					}
					if (blackListAccessPoints.get(newAccessPoint.getID()) != null) {
						if (blackListAccessPoints.get(newAccessPoint.getID()).getTimerId() != 0) {
							vertx.cancelTimer(blackListAccessPoints.get(newAccessPoint.getID()).getTimerId());
						}
						blackListAccessPoints.remove(newAccessPoint.getID());
					}
				}
			}
		}
	};

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// Handler
	//
	@Override
	public void handle(final AsyncResult<Message<JsonObject>> responseMessage) {
		final AccessPointNetworkKeyExchangeDTO keyExchangeDTO = new AccessPointNetworkKeyExchangeDTO();
		// The reply body is read directly from result(), so this method expects a succeeded reply.
		keyExchangeDTO.init(responseMessage.result().body());
		this.encryptedNetworkKey = keyExchangeDTO.getEncryptedNetworkKey();

		// The metadata is looked up by the new access point's ID, though the request below uses
		// the old access point's ID as its access point ID.
		if (accessPointExchangeMetadatas.get(newAccessPoint.getID()) != null) {
			final AccessPointExchangeMetaData exchangeMetaData = accessPointExchangeMetadatas
					.get(newAccessPoint.getID());
			// Firmware versions are sent as zero-filled 3-byte arrays, nwkId and collectTimer as 0
			// and defaultPermitJoin as 1.
			final InclusionKeyServerRequestDTO requestDTO = new InclusionKeyServerRequestDTO(
					oldAccessPoint.getID(), // accessPointId
					ByteArrayUtils.getBytes(newAccessPoint.getID()), // accessPointSgtin
					exchangeMetaData.getNonce(), // accessPointNonce
					exchangeMetaData.getMic(), // accessPointMic
					encryptedNetworkKey.getMicNwk2(), // micNWKKS
					encryptedNetworkKey.getEncNwk2(), // encNWKKS
					encryptedNetworkKey.getMicNwk(), // jdMicNWK
					encryptedNetworkKey.getOtk(), // otk
					encryptedNetworkKey.getNonceNwk2(), // nonceNWKKS
					new byte[3], // manufacturerFirmwareVersion old Access
									// Point
					new byte[3], // manufacturerFirmwareVersion new Access Point
					(byte) 0, // nwkId
					0, // collectTimer
					1); // defaultPermitJoin

			// This handler is registered as the observer, so the key server result comes back
			// through update.
			final KeyServerOperation keyServerOperation = new KeyServerOperation(vertx,
					GetEncryptedNetworkkeyResponseHandler.this);

			// The arguments are read back from the request DTO's getters, and the DTO itself is
			// passed as the last argument.
			keyServerOperation.execute(requestDTO.getAccessPointId(), // accessPointId
					requestDTO.getAccessPointNonce(), // accessPointNonce
					requestDTO.getJoiningDeviceSgtin(), // joiningDeviceSgtin
					requestDTO.getJoiningDeviceNonce(), // joiningDeviceNonce
					requestDTO.getJoiningDeviceMic(), // joiningDeviceMic
					requestDTO.getEncryptedNetworkKey(), // encryptedNetworkKey
					requestDTO.getNetworkKeyMic(), // networkKeyMic
					requestDTO.getManufacturerFirmwareVersion(), // manufacturerFirmwareVersion
					requestDTO);
		} else {
			this.sendBackendNAKResponseObject();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////////////////////////
	// Observer - EncryptedNetworkKey from Keyserver
	//
	@Override
	public void update(final Observable o, final Object arg) {
		final KeyServerReplyAndInclusionDataContainer container = (KeyServerReplyAndInclusionDataContainer) arg;

		final JsonObject keyServerReply = container.getKeyServerReply();
		// Non-short-circuit | evaluates all three lookups; a missing field makes the exchange
		// rejected.
		if (keyServerReply.getString("jdEncNWK") == null | keyServerReply.getString("jdEncNWKMIC") == null
				| keyServerReply.getString("nonceKS") == null) {
			this.sendBackendNAKResponseObject();
		} else {
			final byte[] jdEncNWK = ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWK"));
			final byte[] jdEncNWKMIC = ByteArrayUtils.getBytes(keyServerReply.getString("jdEncNWKMIC"));
			final byte[] nonceKS = ByteArrayUtils.getBytes(keyServerReply.getString("nonceKS"));

			// Put all stuff to newAccessPoint
			newAccessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.RESTORE_NEEDED);
			// Only the *Nwk2 fields are replaced by key server values; micNwk and otk keep the
			// values from the original reply.
			encryptedNetworkKey.setEncNwk2(jdEncNWK);
			encryptedNetworkKey.setMicNwk2(jdEncNWKMIC);
			encryptedNetworkKey.setNonceNwk2(nonceKS);

			// true adds the key-storage command to the persistence commands and to the expected
			// count.
			this.handleNetworkKeyExchange(true);
		}
	}

	public void handleNetworkKeyExchange(final boolean storeEncryptedNetworkKey) {
		// Set expected value
		this.expectedPersistenceCounter = storeEncryptedNetworkKey ? 1 : 0;
		// The device count is read before the loop below empties the old access point's device
		// map.
		this.expectedPersistenceCounter += this.oldAccessPoint.getDeviceMap().size();
		this.expectedPersistenceCounter += 2; // persist new AccessPoint and
												// delete old AccessPoint
		if (this.oldAccessPoint.getRouterIds() != null) {
			this.expectedPersistenceCounter += this.oldAccessPoint.getRouterIds().length;
		}

		// Store encrypted networkkey
		if (storeEncryptedNetworkKey) {
			final PersistenceAccessPointNetworkKeyExchangeCommandDTO storeKeyCommandDTO = new PersistenceAccessPointNetworkKeyExchangeCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA, newAccessPoint.getID(),
					new AccessPointNetworkKeyExchangeDTO(encryptedNetworkKey));
			vertx.eventBus().send("persistence.hmip", storeKeyCommandDTO.toJson(),
					persistenceResponseHandler);
		}

		// switch devices to new delegate.
		final List<HMIPDevice> devices = new ArrayList<>(oldAccessPoint.getDeviceMap().values());
		for (final HMIPDevice device : devices) {
			// Devices are removed by address and added to the new access point, then each is saved
			// by its device ID.
			this.oldAccessPoint.getDeviceMap().remove(device.getAddress());
			this.newAccessPoint.addDevice(device);

			final PersistenceDeviceCommandDTO commandDTO = new PersistenceDeviceCommandDTO(
					PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, device.getID());
			vertx.eventBus().send("persistence.hmip", commandDTO.toJson(), persistenceResponseHandler);
		}

		if (this.oldAccessPoint.getRouterIds() != null) {
			// The new access point takes over the old one's router ID array.
			this.newAccessPoint.setRouterIds(this.oldAccessPoint.getRouterIds());

			for (final String routerAccessPointId : this.oldAccessPoint.getRouterIds()) {
				// Every router ID is expected to be present in accessPointMap, since the result is
				// used without a null check.
				final ShareableHMIPAccessPoint routerAccessPoint = this.accessPointMap.get(routerAccessPointId);

				// Each router is set to wait to connect, with the new access point as master, and
				// is saved.
				routerAccessPoint.setLanRouterState(LanRouterState.WAIT_TO_CONNECT);
				routerAccessPoint.setMasterId(newAccessPoint.getID());

				final PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(
						PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, routerAccessPointId);
				vertx.eventBus().send("persistence.hmip", saveCommandDTO.toJson(), persistenceResponseHandler);
			}
		}

		// Copy all stuff to the newAccessPoint
		newAccessPoint.setAddress(oldAccessPoint.getAddress());
		newAccessPoint.setFirstConnectTimestamp(oldAccessPoint.getFirstConnectTimestamp());
		newAccessPoint.setSecurityCounterOffset(oldAccessPoint.getSecurityCounterOffset());
		newAccessPoint.setMasterId(oldAccessPoint.getMasterId());
		// A PRIMARY old access point leaves the new one's LAN router state unchanged; any other
		// state puts it in WAIT_TO_INITIALIZE_COPROZESSOR.
		if (this.oldAccessPoint.getLanRouterState() != LanRouterState.PRIMARY) {
			newAccessPoint.setLanRouterState(LanRouterState.WAIT_TO_INITIALIZE_COPROZESSOR);
		}

		// persist the delegates AccessPoint
		final PersistenceAccessPointCommandDTO saveCommandDTO = new PersistenceAccessPointCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, newAccessPoint.getID());
		// This save and the delete below are the two commands counted by the fixed "+ 2" above.
		vertx.eventBus().send("persistence.hmip", saveCommandDTO.toJson(), persistenceResponseHandler);

		// remove the old AccessPoint
		final PersistenceAccessPointCommandDTO deleteCommandDTO = new PersistenceAccessPointCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_ACESS_POINT, oldAccessPoint.getID());
		vertx.eventBus().send("persistence.hmip", deleteCommandDTO.toJson(), persistenceResponseHandler);

		// The old entry leaves the shared map at once, without waiting for the persistence
		// replies.
		this.accessPointMap.remove(oldAccessPoint.getID());
	}

	/**
	 * Used when metadata or key server fields are missing, or when a persistence reply failed. It
	 * clears both access points' blacklist entries, cancelling their timers, and publishes a
	 * rejected notification with the caller ID and request ID.
	 */
	private void sendBackendNAKResponseObject() {

		if (this.blackListAccessPoints.get(this.oldAccessPoint.getID()) != null) {
			if (this.blackListAccessPoints.get(this.oldAccessPoint.getID()).getTimerId() != 0) {
				this.vertx.cancelTimer(this.blackListAccessPoints.get(this.oldAccessPoint.getID()).getTimerId());
			}
			this.blackListAccessPoints.remove(this.oldAccessPoint.getID());
		}
		if (this.blackListAccessPoints.get(this.newAccessPoint.getID()) != null) {
			if (this.blackListAccessPoints.get(this.newAccessPoint.getID()).getTimerId() != 0) {
				this.vertx.cancelTimer(this.blackListAccessPoints.get(this.newAccessPoint.getID()).getTimerId());
			}
			this.blackListAccessPoints.remove(this.newAccessPoint.getID());
		}
		final AccessPointExchangeNotificationDTO notification = new AccessPointExchangeNotificationDTO(
				oldAccessPoint.getID(), this.callerID, this.requestID,
				BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED, this.newAccessPoint.getID());
		this.vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}

}
