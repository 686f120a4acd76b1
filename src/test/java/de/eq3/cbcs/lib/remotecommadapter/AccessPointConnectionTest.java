package de.eq3.cbcs.lib.remotecommadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommDevice;
import de.eq3.cbcs.lib.remotecommadapter.device.security.AccessPointAuthorisationHandler;
import de.eq3.cbcs.lib.remotecommadapter.device.security.AccessPointKeyServerWorker;
import de.eq3.cbcs.lib.remotecommadapter.device.security.AccessPointMessageDispatcher;
import de.eq3.cbcs.lib.remotecommadapter.device.service.AccessPointWatchdog;
import de.eq3.cbcs.lib.remotecommadapter.device.service.WebSocketManager;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.persistence.PersistenceVerticle;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointFirmwareInformationNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointKeyPressNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.stubs.accesspoint.AccessPointStandIn;
import de.eq3.stubs.keyserver.KeyServerStandIn;

import io.vertx.core.Vertx;
import io.vertx.core.http.WebSocketConnectOptions;
import io.vertx.core.json.JsonObject;

/** Access points connect through the real verticles, as the access point stand-in does it. */
public class AccessPointConnectionTest {

	private static final String AP = "3014F711A0001F98A9A1B2C3";
	private static final String OTHER_AP = "3014F711A0001F98A9A1B2C4";
	private static final String KEY = "A154E015B6D2641FC330BE7B8023D0EF";
	private static final String CRRFD = "3014F711A000050000000000";
	private static final String CRRFD_KEY = "83730BC1D1B351A6D416D27668364274";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Vertx vertx;
	private int port;

	@After
	public void tearDown() {
		vertx.close();
	}

	@Test
	public void accessPointConnectsWithItsLocalKeyAnswersPingsAndIsDroppedWhenSilent() throws Exception {
		start("KeyServer.Mode=LOCAL\nWatchdog.Interval=1\n");
		AccessPointStandIn standIn = connect(AP);

		ShareableHMIPAccessPoint accessPoint = vertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(AP);
		assertTrue(accessPoint.isConnected());
		assertEquals("2.0.9", accessPoint.getVersionInformation().getApplicationVersionAsMajorMinorPatch());
		assertTrue(new File(folder.getRoot(), "data/accesspoints/" + AP).exists());
		assertSame(((HomeMaticIPTRXRemoteCommDevice) CommDeviceHolder.getInstance().getObject()).getCommAdapter(),
				vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter").get(AP));

		CompletableFuture<JsonObject> keyPress = notified(BackendNotificationType.ACCESS_POINT_KEYPRESS, AP);
		CompletableFuture<JsonObject> firmware = notified(BackendNotificationType.ACCESS_POINT_FIRMWARE_INFORMATION, AP);
		standIn.command("key");
		standIn.command("firmware");
		AccessPointKeyPressNotificationDTO keyPressDTO = new AccessPointKeyPressNotificationDTO();
		keyPressDTO.init(keyPress.get(10, TimeUnit.SECONDS));
		assertEquals(1, keyPressDTO.getKeyPress());
		AccessPointFirmwareInformationNotificationDTO firmwareDTO = new AccessPointFirmwareInformationNotificationDTO();
		firmwareDTO.init(firmware.get(10, TimeUnit.SECONDS));
		assertTrue(firmwareDTO.isNewVersionAvailable());
		assertEquals(3, firmwareDTO.getPackVersion());
		assertEquals(3, accessPoint.getVersionInformation().getPackVersion());

		// the watchdog pings each second; answered pings keep the access point, unanswered ones drop it
		sent("access.point.incoming.enc", body -> body.getBinary("FrameData")[0] == 34, 2).get(10, TimeUnit.SECONDS);
		assertTrue(accessPoint.isConnected());
		CompletableFuture<JsonObject> dropped = notified(BackendNotificationType.ACCESS_POINT_DISCONNECTED, AP);
		standIn.command("silent");
		dropped.get(10, TimeUnit.SECONDS);
		assertFalse(accessPoint.isConnected());
	}

	@Test
	public void accessPointConnectsThroughTheKeyServerUnlessItIsUnknownThere() throws Exception {
		int keyServerPort = freePort();
		start("KeyServer.Mode=KEYSERVER\nKeyServer.Gateway.URL=http://127.0.0.1:" + keyServerPort + "/keyserver\n");
		Properties keys = new Properties();
		keys.setProperty(CRRFD, CRRFD_KEY);
		keys.setProperty(AP, KEY);
		CompletableFuture<Boolean> listening = new CompletableFuture<>();
		vertx.createHttpServer().requestHandler(new KeyServerStandIn(keys)).listen(keyServerPort, "127.0.0.1", r -> listening.complete(r.succeeded()));
		assertTrue(listening.get(10, TimeUnit.SECONDS));
		connect(AP);

		// no key data: no accept, the connection is dropped at the handshake timeout and the access point tries again
		CompletableFuture<JsonObject> connected = notified(BackendNotificationType.ACCESS_POINT_CONNECTED, OTHER_AP);
		CompletableFuture<JsonObject> triesAgain = sent("access.point.lookup.put", body -> OTHER_AP.equals(body.getString("SGTIN")), 2);
		new AccessPointStandIn(vertx, port, OTHER_AP, ByteArrayUtils.getBytes(KEY)).connect();
		triesAgain.get(10, TimeUnit.SECONDS);
		assertFalse(connected.isDone());
	}

	@Test
	public void connectionsAreRejected() throws Exception {
		start("KeyServer.Mode=LOCAL\n");
		connect(AP);

		// a second connection of a connected access point: rejected, and the first one is pinged
		CompletableFuture<JsonObject> pong = sent("access.point.incoming.enc", body -> body.getBinary("FrameData")[0] == 34, 1);
		assertFalse(connectPlain(AP));
		pong.get(10, TimeUnit.SECONDS);

		assertFalse(connectPlain(null));

		String stored = "3014F711A0001F98A9A1FFFF";
		Files.write(new File(folder.getRoot(), "data/accesspoints/" + stored).toPath(), new byte[1]);
		assertFalse(connectPlain(stored));

		// a wrong key: no accept, dropped at the handshake timeout
		CompletableFuture<JsonObject> connected = notified(BackendNotificationType.ACCESS_POINT_CONNECTED, OTHER_AP);
		CompletableFuture<JsonObject> dropped = notified(BackendNotificationType.ACCESS_POINT_DISCONNECTED, OTHER_AP);
		new AccessPointStandIn(vertx, port, OTHER_AP, new byte[16]).connect();
		dropped.get(10, TimeUnit.SECONDS);
		assertFalse(connected.isDone());
	}

	private void start(String settings) throws Exception {
		port = freePort();
		File keys = folder.newFile("keys.map");
		Files.write(keys.toPath(), (AP + "=" + KEY + "\n" + OTHER_AP + "=" + KEY + "\n").getBytes());
		File conf = folder.newFile("test.conf");
		String home = folder.getRoot().getPath().replace('\\', '/');
		Files.write(conf.toPath(), ("Persistence.Home=" + home + "/data\nAccessPoint.WebSocket.Port=" + port
				+ "\nAccessPoint.Handshake.Timeout.Seconds=3\nCrrfd.SGTIN=" + CRRFD + "\nCrrfd.Key=" + CRRFD_KEY
				+ "\nSGTIN.LocalKey.MappingFile=" + keys.getPath().replace('\\', '/') + "\n" + settings).getBytes());
		ServiceProperties.load(conf.getPath());
		vertx = Vertx.vertx();
		Condition.deploy(vertx, new PersistenceVerticle(), new WebSocketManager(), new AccessPointAuthorisationHandler(),
				new RemoteCommAdapterInitialization(), new AccessPointWatchdog(), new AccessPointMessageDispatcher(),
				new AccessPointKeyServerWorker(), new AccessPointCommDevice(), new RemoteCommAdapterFinalization());
	}

	/** The stand-in connects (it retries until the server listens) and its coprocessor is up. */
	private AccessPointStandIn connect(String sgtin) throws Exception {
		CompletableFuture<JsonObject> connected = notified(BackendNotificationType.ACCESS_POINT_CONNECTED, sgtin);
		AccessPointStandIn standIn = new AccessPointStandIn(vertx, port, sgtin, ByteArrayUtils.getBytes(KEY));
		standIn.connect();
		connected.get(10, TimeUnit.SECONDS);
		return standIn;
	}

	/** A bare WebSocket with the SGTIN header (none for null): true if the server took it. */
	private boolean connectPlain(String sgtin) throws Exception {
		WebSocketConnectOptions options = new WebSocketConnectOptions().setHost("127.0.0.1").setPort(port).setURI("/");
		if (sgtin != null) {
			options.addHeader("SGTIN", sgtin);
		}
		CompletableFuture<Boolean> taken = new CompletableFuture<>();
		vertx.createHttpClient().webSocket(options, r -> taken.complete(r.succeeded()));
		return taken.get(10, TimeUnit.SECONDS);
	}

	private CompletableFuture<JsonObject> notified(BackendNotificationType type, String accessPointId) {
		return sent("backend.notification.hmip", body -> {
			AccessPointNotificationDTO notification = new AccessPointNotificationDTO();
			notification.init(body);
			return notification.getNotificationType() == type && accessPointId.equals(notification.getAccessPointId());
		}, 1);
	}

	/** Completes with the count-th message sent or published to the address that matches. */
	private CompletableFuture<JsonObject> sent(String address, Predicate<JsonObject> matches, int count) {
		CompletableFuture<JsonObject> done = new CompletableFuture<>();
		AtomicInteger seen = new AtomicInteger();
		vertx.eventBus().addOutboundInterceptor(context -> {
			if (context.message().address().equals(address) && matches.test((JsonObject) context.message().body())
					&& seen.incrementAndGet() == count) {
				done.complete((JsonObject) context.message().body());
			}
			context.next();
		});
		return done;
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
