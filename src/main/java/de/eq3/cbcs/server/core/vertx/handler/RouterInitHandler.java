package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter;
import de.eq3.cbcs.lib.remotecommadapter.device.protocol.AccessPointFrameFactory;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.keyserver.AccessPointExchangeMetaData;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointRouterCommandDTO;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

/**
 * Sets up a LAN router access point (ACCESS_POINT_ROUTER_INIT of backend.command.hmip, which AccessPointMessageDispatcher
 * sends when a router access point with a master confirms its connection in KEY_EXCHANGE_REQUESTED). The master's
 * coprocessor hands over its network key for the router (HomeMaticIPTRXRemoteCommAdapter.ADDRESS_GET_ENCRYPTED_NETWORK_KEY),
 * which goes with the nonce and MIC of the router's connection request (as in the access point exchange) to
 * RouterKeyServerWorker (keyserver.out.hmip.router). That re-encrypts it for the router's key: in KEYSERVER mode through
 * the key server, then it sends the router the accept itself and calls {@link #reconfigure}; in LOCAL mode it answers on
 * keyserver.in.hmip, where InclusionHandler hands a router's answer to {@link #accepted}. The router then is in
 * RECONFIGURE_ROUTER_MODE and asked for its configuration description (0x73); AccessPointMessageDispatcher sets router
 * mode, master address and master SGTIN, saves it as ROUTER_OFFLINE and closes its connection.
 */
public final class RouterInitHandler {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(RouterInitHandler.class);

	private RouterInitHandler() {
	}

	/**
	 * The router has to be in devicemanagement.hmip.accesspoints, or logging its address throws.
	 * If its exchange metadata is missing, this fails only later, when the coprocessor answers.
	 */
	public static void handle(Vertx vertx, JsonObject body) {
		AccessPointRouterCommandDTO command = new AccessPointRouterCommandDTO();
		command.init(body);
		String masterId = command.getAccessPointId();
		String routerId = command.getRouterAccessPointId();
		// Read now, before the coprocessor answers, so the reply uses the nonce and MIC stored at
		// this moment.
		AccessPointExchangeMetaData connection = vertx.sharedData()
				.<String, AccessPointExchangeMetaData>getLocalMap("server.hmip.core.access.point.exchange.metadata").get(routerId);
		ShareableHMIPAccessPoint router = vertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints")
				.get(routerId);
		logger.info("AP {}: router {} with address {} asks for the network key", masterId, routerId, router.getAddress());
		// The master's coprocessor is asked; the router's id goes along as SGTIN bytes.
		JsonObject request = new JsonObject().put("AccessPointId", masterId).put("SGTIN", ByteArrayUtils.getBytes(routerId));
		vertx.eventBus().<JsonObject>send(HomeMaticIPTRXRemoteCommAdapter.ADDRESS_GET_ENCRYPTED_NETWORK_KEY, request, reply -> {
			// Nothing is sent to the router and nothing retries; the router stays as it is.
			if (reply.failed()) {
				logger.warn("AP {}: no network key from the coprocessor for router {}: {}", masterId, routerId, reply.cause().getMessage());
				return;
			}
			AccessPointNetworkKeyExchangeDTO networkKey = new AccessPointNetworkKeyExchangeDTO();
			networkKey.init(reply.result().body());
			EncryptedNetworkKey key = networkKey.getEncryptedNetworkKey();
			// The router's nonce and MIC come first. The key fields follow in the order micNwk2,
			// encNwk2, micNwk, otk, nonceNwk2, which is not the order of the EncryptedNetworkKey
			// constructor, so each position matters. The arguments after these are left null or 0
			// for a router.
			vertx.eventBus().send("keyserver.out.hmip.router", new InclusionKeyServerRequestDTO(masterId, ByteArrayUtils.getBytes(routerId),
					connection.getNonce(), connection.getMic(), key.getMicNwk2(), key.getEncNwk2(), key.getMicNwk(), key.getOtk(),
					key.getNonceNwk2(), null, null, (byte) 0, 0, 0).toJson());
		});
	}

	/** The local key server's answer for a router: the router gets the network key in an accept. */
	public static void accepted(Vertx vertx, InclusionKeyServerResponseDTO response) {
		// The router id is rebuilt as hex from the SGTIN in the answer; it has to match the form
		// used as key in the shared maps.
		String routerId = ByteArrayUtils.getHexString(response.getJoiningDeviceSgtin());
		// The id of the handler for the router's open connection; the accept frame goes straight
		// to it.
		String handlerId = vertx.sharedData().<String, String>getLocalMap("access.points.connected.sgtin.handlerid").get(routerId);
		if (handlerId == null) {
			// The router disconnected while its key was being re-encrypted. No accept is sent and
			// reconfigure is skipped, so the router's state stays unchanged.
			logger.warn("AP {}: router not connected, network key not sent", routerId);
			return;
		}
		// The sender SGTIN comes from Crrfd.SGTIN, with a fixed default when the property is
		// unset.
		vertx.eventBus().send(handlerId, Buffer.buffer(new AccessPointFrameFactory().createAccessPointAcceptFrame(response.getJoiningDeviceSgtin(),
				response.getJoiningDeviceEncryptedNetworkKey(), response.getNetworkKeyMic(), response.getKeyServerNonce(),
				response.getOneTimeKeyMic(), response.getOneTimeKey(), ByteArrayUtils.getBytes(ServiceProperties.get("Crrfd.SGTIN", "3014F711A000050000000000")))));
		// The configuration request is sent after the accept frame has been sent.
		reconfigure(vertx, routerId);
	}

	/** The router has the network key: it is asked for its configuration description. */
	public static void reconfigure(Vertx vertx, String routerId) {
		// The router has to still be in the map, or this throws. The state is set before the
		// request, so it is in place when the configuration description comes back.
		vertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(routerId)
				.setLanRouterState(LanRouterState.RECONFIGURE_ROUTER_MODE);
		vertx.eventBus().send("access.point.outgoing.direct.calls", new JsonObject().put("accesspoint.id", routerId)
				.put("access.point.command", "access.point.command.configuration").put("frame.data", new byte[] { 0x73 }));
	}
}
