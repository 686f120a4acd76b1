package de.eq3.cbcs.lib.remotecommadapter.adapter;

import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse.ResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HomeMaticIPTRXCommAdapter;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.remotecommadapter.AccessPointDisconnectReason;
import de.eq3.cbcs.lib.remotecommadapter.CommDeviceHolder;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.Shareable;

import java.util.Random;

/**
 * Brings the coprocessor of a confirmed access point up, one request after the other through the remote comm adapter:
 * the address the server assigned to the access point (REQUEST_SET_ADDRESS), then the security counter offset kept for
 * it (REQUEST_SET_SECURITY_COUNTER) and, for an access point in RESTORE_NEEDED (after an access point exchange), the
 * network key data stored for it (REQUEST_RESTORE_NETWORK_KEY; then BACKUP_DONE, stored). Each must be acknowledged
 * within {@link #RESPONSE_TIMEOUT}.
 * <p>
 * Then the remote comm adapter goes into "localserver.hmip.trx.comm.adapter" under the access point id, the access
 * point is set connected and ACCESS_POINT_CONNECTED is published. A NAK (INIT_FAILED_ERROR for the address,
 * INIT_FAILED_SEC_COUNT for the counter, INIT_FAILED_NWK_READ for the network key, also when none is stored) or no
 * answer (INIT_FAILED_TIMEOUT) terminates the connection with connectionTerminateReasonAdapterInitFailed. Either way
 * it leaves "access.points.connected.sgtin.initial.com.adapter".
 */
public class HomeMaticIPTRXRemoteInitialCommAdapter implements IResponseListener, Shareable {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(HomeMaticIPTRXRemoteInitialCommAdapter.class);

	/** milliseconds */
	private static final long RESPONSE_TIMEOUT = 10000;

	private static final Random random = new Random();

	private final Vertx vertx;
	private final String accessPointId;
	private final ShareableHMIPAccessPoint accessPoint;
	private final HomeMaticIPTRXRemoteCommAdapter commAdapter;

	/**
	 * One request is in flight at a time; requestCode and transactionId identify it. They are
	 * volatile because timer and event bus callbacks read them.
	 */
	private volatile int requestCode;
	private volatile int transactionId;
	private volatile long timerId;

	public HomeMaticIPTRXRemoteInitialCommAdapter(Vertx vertx, String accessPointId) {
		this.vertx = vertx;
		this.accessPointId = accessPointId;
		this.accessPoint = vertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(accessPointId);
		this.commAdapter = ((HomeMaticIPTRXRemoteCommDevice) CommDeviceHolder.getInstance().getObject()).getCommAdapter();
		// Added before the first request so that no answer is missed.
		commAdapter.addResponseListener(this);
		// starts once the dispatcher holds this adapter in its map
		vertx.runOnContext(v -> request(HomeMaticIPTRXRemoteCommAdapter.REQUEST_SET_ADDRESS, ByteArrayUtils.getBytes(accessPoint.getAddress())));
	}

	private void request(int code, byte[] data) {
		requestCode = code;
		// A fresh id for each request, so a late answer to an earlier step no longer matches.
		transactionId = random.nextInt(Integer.MAX_VALUE) + 1;
		// The timer is armed before sending; responseReceived cancels it before the next request
		// replaces timerId.
		timerId = vertx.setTimer(RESPONSE_TIMEOUT, timeout -> finish(AccessPointDisconnectReason.INIT_FAILED_TIMEOUT));
		commAdapter.sendRequest(accessPointId, code, transactionId, data);
	}

	@Override
	public void responseReceived(HMIPTRXCommAdapterResponse response) {
		// The shared adapter delivers the answers of all access points and all transactions.
		if (!accessPointId.equals(response.getAccessPointId()) || response.getTransactionId() != transactionId) {
			return;
		}
		vertx.cancelTimer(timerId);
		boolean addressSet = requestCode == HomeMaticIPTRXRemoteCommAdapter.REQUEST_SET_ADDRESS;
		boolean counterSet = requestCode == HomeMaticIPTRXRemoteCommAdapter.REQUEST_SET_SECURITY_COUNTER;
		if (response.getResponsetype() == ResponseType.NAK) {
			// A NAK to the address gives INIT_FAILED_ERROR, to the counter INIT_FAILED_SEC_COUNT,
			// and to the network key restore INIT_FAILED_NWK_READ.
			finish(addressSet ? AccessPointDisconnectReason.INIT_FAILED_ERROR
					: counterSet ? AccessPointDisconnectReason.INIT_FAILED_SEC_COUNT : AccessPointDisconnectReason.INIT_FAILED_NWK_READ);
		} else if (addressSet) {
			request(HomeMaticIPTRXRemoteCommAdapter.REQUEST_SET_SECURITY_COUNTER, ByteArrayUtils.getBytes(accessPoint.getSecurityCounterOffset(), 4));
		} else if (counterSet && accessPoint.getNwkExchangeState() == AccessPointNetworkKeyExchangeState.RESTORE_NEEDED) {
			restoreNetworkKey();
		} else {
			// counterSet is false here only after the restore ACK, so BACKUP_DONE is set and
			// stored only after a restore.
			if (!counterSet) {
				accessPoint.setNwkExchangeState(AccessPointNetworkKeyExchangeState.BACKUP_DONE);
				vertx.eventBus().send("persistence.hmip", new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT,
						accessPointId).toJson());
			}
			finish(null);
		}
	}

	private void restoreNetworkKey() {
		PersistenceAccessPointCommandDTO load = new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA,
				accessPointId);
		vertx.eventBus().<JsonObject>send("persistence.hmip", load.toJson(), stored -> {
			// A failed load, or a reply without success, ends the initialisation the same way as a
			// NAK to the restore.
			if (stored.failed() || !stored.result().body().getBoolean("success")) {
				finish(AccessPointDisconnectReason.INIT_FAILED_NWK_READ);
				return;
			}
			AccessPointNetworkKeyExchangeDTO networkKey = new AccessPointNetworkKeyExchangeDTO();
			networkKey.init(stored.result().body());
			request(HomeMaticIPTRXRemoteCommAdapter.REQUEST_RESTORE_NETWORK_KEY, HomeMaticIPTRXRemoteCommAdapter.getBytes(networkKey.getEncryptedNetworkKey()));
		});
	}

	private void finish(AccessPointDisconnectReason failure) {
		// Removed first, so answers that arrive later are ignored.
		commAdapter.removeResponseListener(this);
		// Leaves the initial adapter map on both success and failure.
		vertx.sharedData().getLocalMap("access.points.connected.sgtin.initial.com.adapter").remove(accessPointId);
		if (failure != null) {
			logger.warn("AP {}: initial comm adapter failed: {}", accessPointId, failure);
			JsonObject terminate = new JsonObject().put("AccessPointId", accessPointId)
					.put("connectionTerminateEventOrigin", "connectionTerminateReasonAdapterInitFailed").put("connectionTerminateDetail", failure.name());
			vertx.eventBus().publish("access.point.connection.terminate", terminate);
			return;
		}
		// The adapter is put here only after every step was acknowledged, so others find it for
		// this access point only once the coprocessor is set up.
		vertx.sharedData().<String, HomeMaticIPTRXCommAdapter>getLocalMap("localserver.hmip.trx.comm.adapter").put(accessPointId, commAdapter);
		accessPoint.setConnected(true);
		vertx.eventBus().publish("backend.notification.hmip",
				new AccessPointNotificationDTO(accessPointId, "remoteAdapter", -1, BackendNotificationType.ACCESS_POINT_CONNECTED).toJson());
		logger.info("AP {}: initial comm adapter done, Access Point connected", accessPointId);
	}
}
