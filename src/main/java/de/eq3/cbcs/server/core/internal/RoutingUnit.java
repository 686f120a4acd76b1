package de.eq3.cbcs.server.core.internal;

import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_ADD_MULTICAST_FILTER;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_ENABLE_ROUTING;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_GET_ROUTING_KEY;

import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse.ResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.routing.MulticastFilter;
import de.eq3.cbcs.lib.lanrouting.UdpServer;
import de.eq3.cbcs.lib.lanrouting.protocol.RoutedFrame;
import de.eq3.cbcs.lib.lanrouting.protocol.RouterSecurityControl;
import de.eq3.cbcs.lib.lanrouting.protocol.RoutingHeader;
import de.eq3.cbcs.lib.lanrouting.util.IUdpFrameReceivedListener;
import de.eq3.cbcs.lib.lanrouting.util.RoutingKey;
import de.eq3.cbcs.lib.lanrouting.util.RoutingMetaData;
import de.eq3.cbcs.lib.lanrouting.util.task.AddMulticastFilterTask;
import de.eq3.cbcs.lib.lanrouting.util.task.DecryptRoutingProtocolFrameTask;
import de.eq3.cbcs.lib.lanrouting.util.task.EnableRoutingTask;
import de.eq3.cbcs.lib.lanrouting.util.task.GetRoutingKeyTask;
import de.eq3.cbcs.lib.lanrouting.util.task.IRoutingTask;
import de.eq3.cbcs.lib.lanrouting.util.task.RoutingTaskList;
import de.eq3.cbcs.lib.lanrouting.util.task.SendRoutedFrameTask;
import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.tools.liblandevice.NetworkInfo;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Context;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The routing unit: LAN routing over UDP (UdpServer) for the primary access points. A primary access point (no master)
 * gets a RoutingTaskList while it is connected (ACCESS_POINT_CONNECTED to ACCESS_POINT_DISCONNECTED), worked one task
 * at a time through the remote comm adapter: enable routing, get the routing key of a random key base, add the
 * multicast filter FFFFFF (broadcasts). The unit sends the requests itself (transaction id {@link #TRANSACTION_ID_OFFSET} + the
 * list's id) and takes their answers as IResponseListener: the tasks bring their results back here and have their own
 * retry rule (isRetryAllowed: a NAK once more, no answer within {@link #TIMEOUT} three times more), which transactions
 * of the TransactionManager would not give.
 * <p>
 * A frame the access point hands over for routing (HMIPTRXRoutingListener, routing.in.hmip) goes out as a RoutedFrame
 * (source: the access point's address, its key base, its next routing security counter) to each of its routers heard
 * from within 10 minutes (RoutingMetaData.isActive), at the host and port of the router's last valid datagram. A datagram of a
 * router (source: the address of an access point whose master routes) is decrypted with the routing key of its key
 * base, asked from the master's coprocessor when unknown (DecryptRoutingProtocolFrameTask); with a wrong MIC or a
 * sequence number not above the router's last one it is dropped, else it goes into the master (SendRoutedFrameTask).
 * <p>
 * Settings: LanRouting.Bind.Address (none: 0.0.0.0 on each non-loopback interface), LanRouting.Multicast.Address (the
 * group joined, 224.0.0.2), LanRouting.Port (43438).
 */
public class RoutingUnit extends AbstractVerticle implements IResponseListener, IUdpFrameReceivedListener {

	/** added to the task lists' transaction ids, which stay apart from those of the TransactionManager */
	private static final int TRANSACTION_ID_OFFSET = 0x60000000;
	/** milliseconds */
	private static final long TIMEOUT = 2000;
	/**
	 * Signed -1 bytes are 0xFF, so this is the FFFFFF filter.
	 */
	private static final byte[] BROADCAST = { -1, -1, -1 };

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(RoutingUnit.class);

	/** The routing of one primary access point: its tasks, its key, and the routing keys by key base (hex). */
	private static class Routing {
		private final RoutingTaskList tasks;
		private final RoutingKey key;
		private final Map<String, byte[]> keys = new HashMap<>();
		private long timerId;

		private Routing(String accessPointId, RoutingKey key) {
			this.tasks = new RoutingTaskList(accessPointId);
			this.key = key;
		}
	}

	/**
	 * routings and routers are plain HashMaps. They are touched only on this verticle's context,
	 * since adapter answers are moved onto it first.
	 */
	private final Map<String, Routing> routings = new HashMap<>();
	/** by router id */
	private final Map<String, RoutingMetaData> routers = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private LocalMap<String, ShareableHMIPAccessPoint> accessPoints;
	private LocalMap<String, HomeMaticIPTRXRemoteCommAdapter> adapters;
	private HomeMaticIPTRXRemoteCommAdapter adapter;
	private UdpServer udpServer;
	private Context context;

	@Override
	public void start() throws Exception {
		// The context is kept so that adapter callbacks from other threads can be run on it.
		context = vertx.getOrCreateContext();
		accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		adapters = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
		udpServer = new UdpServer(vertx);
		udpServer.addUdpFrameReceivedListener(this);
		String bindAddress = ServiceProperties.get("LanRouting.Bind.Address");
		// An empty setting listens on all interfaces. A null value would throw here.
		if (bindAddress.isEmpty()) {
			udpServer.startReceiveAll();
		} else {
			NetworkInfo networkInfo = new NetworkInfo();
			networkInfo.setIP(bindAddress);
			// The one setting serves as both the IP and the interface name.
			networkInfo.setNetworkInterfaceName(bindAddress);
			udpServer.bindSocketForMulticast(networkInfo, false);
		}
		vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", message -> {
			AccessPointNotificationDTO notification = new AccessPointNotificationDTO();
			notification.init(message.body());
			if (notification.getNotificationType() == BackendNotificationType.ACCESS_POINT_CONNECTED) {
				enable(notification.getAccessPointId());
			} else if (notification.getNotificationType() == BackendNotificationType.ACCESS_POINT_DISCONNECTED) {
				// answered() ignores anything still due for a removed Routing, because it checks
				// that the map still holds that object. A reconnect puts a new Routing, so old
				// timers cannot act on it.
				routings.remove(notification.getAccessPointId());
			}
		});
		vertx.eventBus().<JsonObject>consumer("routing.in.hmip", message -> {
			IncomingFrameDTO frame = new IncomingFrameDTO();
			frame.init(message.body());
			route(frame.getAccessPointId(), frame.getFrameData());
		});
	}

	private void enable(String accessPointId) {
		ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointId);
		// Routers (access points with a master) and access points without an adapter get no
		// routing.
		if (accessPoint == null || accessPoint.hasMaster() || adapters.get(accessPointId) == null) {
			return;
		}
		// The adapter of the first routing access point serves all of them. The listener is added
		// once so answers are not handled twice.
		if (adapter == null) {
			adapter = adapters.get(accessPointId);
			adapter.addResponseListener(this);
		}
		// Each connection draws a new random 3-byte key base, so a reconnect brings a new key base
		// and key.
		byte[] keyBase = new byte[3];
		random.nextBytes(keyBase);
		Routing routing = new Routing(accessPointId, new RoutingKey(keyBase));
		routings.put(accessPointId, routing);
		// The three tasks run in this order. add starts work only when addTransaction returns
		// true.
		add(routing, new EnableRoutingTask());
		add(routing, new GetRoutingKeyTask(routing.key));
		add(routing, new AddMulticastFilterTask(new MulticastFilter(BROADCAST)));
	}

	private void add(Routing routing, IRoutingTask task) {
		if (routing.tasks.addTransaction(task)) {
			work(routing, routing.tasks.getNextTask());
		}
	}

	/** Sends the request of the task, the current one of its list. */
	private void work(Routing routing, IRoutingTask task) {
		if (task == null) {
			return;
		}
		String accessPointId = routing.tasks.getAccessPointId();
		// For example, list transaction 5 gives 0x60000005, which is 1610612741.
		int transactionId = TRANSACTION_ID_OFFSET + routing.tasks.getCurrentTransactionID();
		switch (task.getRoutingTaskType()) {
		case ENABLE_ROUTING:
			adapter.sendRequest(accessPointId, REQUEST_ENABLE_ROUTING, transactionId, new byte[0]);
			break;
		case GET_ROUTING_KEY:
			adapter.sendRequest(accessPointId, REQUEST_GET_ROUTING_KEY, transactionId, ((GetRoutingKeyTask) task).getRoutingKey().getKeyBase());
			break;
		case DECRYPT_ROUTING_PROTOCOL_FRAME:
			// Decrypting asks for the routing key of the datagram's key base, with the same
			// request as GET_ROUTING_KEY.
			adapter.sendRequest(accessPointId, REQUEST_GET_ROUTING_KEY, transactionId,
					((DecryptRoutingProtocolFrameTask) task).getRoutingHeader().getKeyBase());
			break;
		case ADD_MULTICAST_FILTER:
			adapter.sendRequest(accessPointId, REQUEST_ADD_MULTICAST_FILTER, transactionId,
					((AddMulticastFilterTask) task).getMulticastFilter().getMulticastAddress());
			break;
		// Every other type is taken to be a SendRoutedFrameTask, so a new task type needs its own
		// case or the cast fails.
		default:
			adapter.sendRoutingProtocolFrame(((SendRoutedFrameTask) task).getHmipFrame(), accessPointId, transactionId);
		}
		// Each request, retries included, gets its own timer. On expiry answered() gets null,
		// which counts as no answer.
		routing.timerId = vertx.setTimer(TIMEOUT, timeout -> answered(routing, transactionId, null));
	}

	@Override
	public void responseReceived(HMIPTRXCommAdapterResponse response) {
		// Adapter answers arrive off this verticle's context. Moving them onto it keeps routings
		// and task lists on one thread.
		context.runOnContext(v -> {
			Routing routing = routings.get(response.getAccessPointId());
			if (routing != null) {
				answered(routing, response.getTransactionId(), response);
			}
		});
	}

	/** The answer to the current task of the routing; null: none in time. */
	private void answered(Routing routing, int transactionId, HMIPTRXCommAdapterResponse response) {
		IRoutingTask task = routing.tasks.getCurrentTask();
		// An answer or timeout is ignored when its Routing is no longer the one registered for the
		// access point, or when its transaction id is not the current one.
		if (task == null || routings.get(routing.tasks.getAccessPointId()) != routing
				|| transactionId != TRANSACTION_ID_OFFSET + routing.tasks.getCurrentTransactionID()) {
			return;
		}
		vertx.cancelTimer(routing.timerId);
		if (response != null && response.getResponsetype() == ResponseType.ACK) {
			// The list is finished first, so getNextTask at the end gives the following task.
			routing.tasks.finishTransaction();
			if (task instanceof GetRoutingKeyTask) {
				// The key is set only now. Until then, route() drops frames because getRoutingKey
				// is null.
				routing.key.setRoutingKey(response.getData());
				// The own key base is cached, so a router datagram using it needs no request.
				routing.keys.put(ByteArrayUtils.getHexString(routing.key.getKeyBase()), response.getData());
				logger.info("AP {}: LAN routing with {}", routing.tasks.getAccessPointId(), routing.key);
			} else if (task instanceof DecryptRoutingProtocolFrameTask) {
				DecryptRoutingProtocolFrameTask decrypt = (DecryptRoutingProtocolFrameTask) task;
				routing.keys.put(ByteArrayUtils.getHexString(decrypt.getRoutingHeader().getKeyBase()), response.getData());
				decrypt(routing, decrypt, response.getData());
			}
		} else if (routing.tasks.isRetryAllowed(response == null)) {
			// The same task is sent again, and the next one does not start.
			work(routing, task);
			return;
		} else {
			logger.warn("AP {}: {} failed", routing.tasks.getAccessPointId(), task);
			// A failed task is still finished so the list goes on. A failed GET_ROUTING_KEY leaves
			// the key null, and routing stays off for this connection.
			routing.tasks.finishTransaction();
		}
		work(routing, routing.tasks.getNextTask());
	}

	private void route(String accessPointId, byte[] frame) {
		Routing routing = routings.get(accessPointId);
		if (routing == null || routing.key.getRoutingKey() == null) {
			logger.debug("AP {}: no LAN routing, frame for routing dropped", accessPointId);
			return;
		}
		ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointId);
		RoutingHeader header = new RoutingHeader();
		header.setSource(ByteArrayUtils.getBytes(accessPoint.getAddress()));
		header.setKeyBase(routing.key.getKeyBase());
		// A new 8-byte counter is taken per frame, and all routers share it because the datagram
		// is encrypted once.
		header.setRouterSecurityNumber(ByteArrayUtils.getBytes(accessPoint.getNextRoutingSecurityCounter(), 8));
		try {
			byte[] datagram = RoutedFrame.encrypt(header, routing.key.getRoutingKey(), frame);
			long now = System.currentTimeMillis();
			for (RoutingMetaData router : routers.values()) {
				// Only routers of this access point are used, and only those heard from within 10
				// minutes.
				if (accessPointId.equals(router.getMasterAccessPointId()) && router.isActive(now)) {
					logger.debug("AP {}: frame routed to router {} at {}:{}", accessPointId, router.getAccessPointId(), router.getHost(), router.getPort());
					udpServer.send(datagram, router.getPort(), router.getHost());
				}
			}
		} catch (Exception e) {
			logger.warn("AP {}: frame for routing dropped: {}", accessPointId, e.toString());
		}
	}

	@Override
	public void onFrameReceived(String host, int port, byte[] data) {
		try {
			RoutingHeader header = new RoutingHeader();
			int index = header.parseBytes(data);
			// Datagrams without router security are not looked up, and so they are dropped.
			ShareableHMIPAccessPoint router = header.getRouterSecurityControl() == RouterSecurityControl.ROUTER_SECURITY_ENABLED
					? router(ByteArrayUtils.getHexString(header.getSource())) : null;
			// The router's master must have a Routing, otherwise the datagram is dropped.
			Routing routing = router == null ? null : routings.get(router.getMasterId());
			if (routing == null) {
				logger.debug("LAN routing: datagram of {}:{} is of no router of a routing access point, dropped", host, port);
				return;
			}
			ShareableHMIPAccessPoint master = accessPoints.get(router.getMasterId());
			// Only the first datagram of a router creates its data. Later datagrams change host
			// and port only after they pass decrypt().
			routers.computeIfAbsent(router.getID(),
					id -> new RoutingMetaData(id, master.getID(), ByteArrayUtils.getBytes(master.getAddress()), host, port));
			DecryptRoutingProtocolFrameTask task = new DecryptRoutingProtocolFrameTask(header, Arrays.copyOfRange(data, index, data.length),
					router, master, host, port);
			// Routing keys are cached per key base. An unknown key base queues a task that fetches
			// the key from the master's coprocessor.
			byte[] key = routing.keys.get(ByteArrayUtils.getHexString(header.getKeyBase()));
			if (key == null) {
				add(routing, task);
			} else {
				decrypt(routing, task, key);
			}
		} catch (Exception e) {
			logger.debug("LAN routing: datagram of {}:{} dropped: {}", host, port, e.toString());
		}
	}

	/**
	 * This is a linear search over all access points, considering only those with a master.
	 */
	private ShareableHMIPAccessPoint router(String address) {
		for (ShareableHMIPAccessPoint accessPoint : accessPoints.values()) {
			if (accessPoint.hasMaster() && address.equals(accessPoint.getAddress())) {
				return accessPoint;
			}
		}
		return null;
	}

	/** Checks and decrypts the frame of a router and hands it to its master. */
	private void decrypt(Routing routing, DecryptRoutingProtocolFrameTask task, byte[] key) {
		RoutingMetaData router = routers.get(task.getAccessPoint().getID());
		try {
			// The 8 bytes are read as a long that must be strictly above the router's last one.
			// For example, after 41 a 41 is dropped and a 42 accepted.
			long sequenceNumber = ByteArrayUtils.readLong(task.getRoutingHeader().getRouterSecurityNumber(), 0, 8);
			byte[] frame = RoutedFrame.decrypt(task.getRoutingHeader(), key, task.getRoutingPayload());
			// Both checks come before any update, so a replayed or bad datagram moves neither the
			// sequence number nor host, port or last seen.
			if (frame == null || sequenceNumber <= router.getSequenceNumber()) {
				logger.info("AP {}: frame of router {} dropped: {}", routing.tasks.getAccessPointId(), router.getAccessPointId(),
						frame == null ? "wrong MIC" : "old sequence number " + sequenceNumber);
				return;
			}
			// Only an accepted datagram gets here, so route() sends to the address of the last
			// valid datagram.
			router.setSequenceNumber(sequenceNumber);
			router.setLastSeen(System.currentTimeMillis());
			router.setHost(task.getHost());
			router.setPort(task.getPort());
			add(routing, new SendRoutedFrameTask(frame));
		} catch (Exception e) {
			logger.debug("AP {}: frame of router {} dropped: {}", routing.tasks.getAccessPointId(), router.getAccessPointId(), e.toString());
		}
	}
}
