/*
 * Sets up a LAN router for a master access point, once with local keys and once through a
 * KeyServerStandIn, with the same three handlers; both tests share setUp. The master AP connects
 * holding a known network key, a router entry for OTHER_AP is put in the map, and then OTHER_AP
 * connects. An event-bus interceptor captures the router's second accept frame, and CbcMacAes
 * decrypts the network key back out of it. The configuration parameters are decoded from the frame
 * sent to the router. Finally the router's stored state is checked after a reload in a separate
 * Vert.x instance.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.AP;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.CRRFD;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.CRRFD_KEY;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.KEY;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.OTHER_AP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer;
import de.eq3.cbcs.lib.remotecommadapter.device.security.RouterKeyServerWorker;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.internal.BackendCommandHandler;
import de.eq3.cbcs.server.core.persistence.PersistenceVerticle;
import de.eq3.cbcs.server.core.vertx.InclusionHandler;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.CbcMacAes;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.stubs.accesspoint.AccessPointStandIn;
import de.eq3.stubs.keyserver.KeyServerStandIn;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationEncoder;
import de.eq3.tools.liblandevice.utils.DeviceConfigurationParameter;

import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import org.junit.Rule;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A router access point of a master is set up, through the real verticles, two access point stand-ins and the key server's. */
public class RouterInitTest {

	/**
	 * Given to the master before it connects; decrypting the router's accept must give exactly
	 * these bytes back.
	 */
	private static final String NETWORK_KEY = "00112233445566778899AABBCCDDEEFF";

	@Rule
	public AccessPointTestServer server = new AccessPointTestServer();

	@Test
	public void routerIsSetUpWithTheLocalKeys() throws Exception {
		// LOCAL mode uses no key server, so this test starts none.
		server.start("KeyServer.Mode=LOCAL\n", new BackendCommandHandler(), new RouterKeyServerWorker(), new InclusionHandler());
		setUp();
	}

	@Test
	public void routerIsSetUpThroughTheKeyServer() throws Exception {
		int keyServerPort = AccessPointTestServer.freePort();
		server.start("KeyServer.Mode=KEYSERVER\nKeyServer.Gateway.URL=http://127.0.0.1:" + keyServerPort + "/keyserver\n",
				new BackendCommandHandler(), new RouterKeyServerWorker(), new InclusionHandler());
		Properties keys = new Properties();
		keys.setProperty(CRRFD, CRRFD_KEY);
		keys.setProperty(AP, KEY);
		// OTHER_AP gets the same KEY that the router connects with below.
		keys.setProperty(OTHER_AP, KEY);
		CompletableFuture<Boolean> listening = new CompletableFuture<>();
		server.vertx.createHttpServer().requestHandler(new KeyServerStandIn(keys)).listen(keyServerPort, "127.0.0.1",
				r -> listening.complete(r.succeeded()));
		assertTrue(listening.get(10, TimeUnit.SECONDS));
		setUp();
	}

	/** The master connects, then its router (OTHER_AP, as Persistence.Home holds it); the router is set up and closed. */
	private void setUp() throws Exception {
		CompletableFuture<JsonObject> connected = server.notified(BackendNotificationType.ACCESS_POINT_CONNECTED, AP);
		AccessPointStandIn master = new AccessPointStandIn(server.vertx, server.port, AP, ByteArrayUtils.getBytes(KEY));
		// The network key is set before connect so the master reports it when it connects.
		master.command("networkkey " + NETWORK_KEY);
		master.connect();
		connected.get(10, TimeUnit.SECONDS);
		LocalMap<String, ShareableHMIPAccessPoint> accessPoints = server.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		// The entry is in the map before the router connects, marked WAIT_TO_CONNECT with AP as
		// its master.
		ShareableHMIPAccessPoint router = new ShareableHMIPAccessPoint(server.vertx, OTHER_AP);
		router.setMasterId(AP);
		router.setLanRouterState(LanRouterState.WAIT_TO_CONNECT);
		accessPoints.put(OTHER_AP, router);

		// the router's accepts: of its connection, then with the network key
		CompletableFuture<byte[]> networkKeyAccept = new CompletableFuture<>();
		AtomicInteger accepts = new AtomicInteger();
		// Every outbound event-bus message passes through here; buffers whose first byte is 2 are
		// counted, and the second one after this point is captured, so any extra matching buffer
		// before the router's would shift which one is caught.
		server.vertx.eventBus().addOutboundInterceptor(context -> {
			Object body = context.message().body();
			if (body instanceof Buffer && ((Buffer) body).getByte(0) == 2 && accepts.incrementAndGet() == 2) {
				networkKeyAccept.complete(((Buffer) body).getBytes());
			}
			// next() has to be called, or the message would never be delivered.
			context.next();
		});
		// Waits for the first frame sent to OTHER_AP whose first byte is 0x44.
		CompletableFuture<JsonObject> set = server.sent("access.point.outgoing", body -> OTHER_AP.equals(body.getString("AccessPointId"))
				&& body.getBinary("FrameData")[0] == 0x44, 1);
		CompletableFuture<JsonObject> closed = server.notified(BackendNotificationType.ACCESS_POINT_DISCONNECTED, OTHER_AP);
		new AccessPointStandIn(server.vertx, server.port, OTHER_AP, ByteArrayUtils.getBytes(KEY)).connect();

		// the master's network key, for the router's key (nonces: HomeMaticIPTRXRemoteCommAdapter, layout: AccessPointFrameFactory)
		byte[] accept = Arrays.copyOfRange(networkKeyAccept.get(10, TimeUnit.SECONDS), 21, 91);
		byte[] sgtin = ByteArrayUtils.getBytes(OTHER_AP);
		// accept[10..25] is decrypted with the router's KEY, under a nonce built from the router's
		// SGTIN and accept[35..38].
		byte[] otkEncNwk = CbcMacAes.encryptOrDecrypt(ByteArrayUtils.getBytes(KEY), Arrays.copyOfRange(accept, 10, 26),
				CbcMacAes.getNetworkKeyExchangeNonce(sgtin, Arrays.copyOfRange(accept, 35, 39)));
		// That result is decrypted again, with accept[40..55] as the key and a nonce from the
		// SGTIN and four zero bytes, and must equal NETWORK_KEY.
		assertArrayEquals(ByteArrayUtils.getBytes(NETWORK_KEY), CbcMacAes.encryptOrDecrypt(Arrays.copyOfRange(accept, 40, 56), otkEncNwk,
				CbcMacAes.getNetworkKeyExchangeNonce(sgtin, new byte[4])));

		// router mode, the master's address and SGTIN, in the parameters the router described
		Map<String, DeviceConfigurationParameter> parameters = new HashMap<>();
		// Each description is "id,name,type"; substring(0, 1) keys the map by the first character,
		// so ids must be single characters.
		for (String description : "1,router_mode,UINT8;2,cr_rfd_address,UINT32;3,cu_SNr_or_SGTIN,STRING".split(";")) {
			parameters.put(description.substring(0, 1), new DeviceConfigurationParameter(description));
		}
		Map<String, Object> values = DeviceConfigurationEncoder.getParameterValues(parameters, set.get(10, TimeUnit.SECONDS).getBinary("FrameData"), 1);
		// The expected values are router mode 1, the master's address read as hex (for example
		// "00A1B2" would be 41394) and the master's SGTIN as text.
		assertEquals(Map.of("1", 1, "2", Long.parseLong(accessPoints.get(AP).getAddress(), 16), "3", AP), values);

		// closed (the router ends the connection on the server's close frame) and stored as ROUTER_OFFLINE (loaded as at a
		// restart, once the persistence has done what was sent before)
		closed.get(10, TimeUnit.SECONDS);
		// Checked on the in-memory object right after the disconnect notification.
		assertEquals(LanRouterState.ROUTER_OFFLINE, router.getLanRouterState());
		CompletableFuture<Object> persisted = new CompletableFuture<>();
		// The reply is awaited but not read; persisted::complete receives the whole AsyncResult.
		server.vertx.eventBus().send("persistence.hmip", new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST,
				OTHER_AP).toJson(), persisted::complete);
		persisted.get(10, TimeUnit.SECONDS);
		Vertx restarted = Vertx.vertx();
		try {
			CompletableFuture<Boolean> loaded = new CompletableFuture<>();
			restarted.deployVerticle(new PersistenceVerticle(), r -> loaded.complete(r.succeeded()));
			assertTrue(loaded.get(10, TimeUnit.SECONDS));
			ShareableHMIPAccessPoint stored = restarted.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints")
					.get(OTHER_AP);
			assertEquals(LanRouterState.ROUTER_OFFLINE, stored.getLanRouterState());
			assertEquals(AP, stored.getMasterId());
		} finally {
			// Closed in finally so the extra instance never outlives the test.
			restarted.close();
		}
	}
}
