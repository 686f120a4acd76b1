/*
 * Runs the access point verticles through AccessPointTestServer and connects AccessPointStandIn
 * clients or bare WebSockets, checking how the server treats them: registration in shared maps,
 * key-press and firmware notifications, watchdog pings, a drop on silence, key lookup over HTTP,
 * and rejection of duplicate, header-less, stored, keyless, wrongly keyed and unauthorised
 * connections. Each check registers a future through server.notified or server.sent before the
 * action that should trigger it, because the interceptor behind them sees only messages sent after
 * it is added. Every wait is bounded at ten seconds.
 */
package de.eq3.cbcs.lib.remotecommadapter;

import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.AP;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.CRRFD;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.CRRFD_KEY;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.KEY;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.OTHER_AP;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.freePort;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;

import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommDevice;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointFirmwareInformationNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointKeyPressNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.stubs.accesspoint.AccessPointStandIn;
import de.eq3.stubs.keyserver.KeyServerStandIn;

import io.vertx.core.http.WebSocketConnectOptions;
import io.vertx.core.json.JsonObject;

/** Access points connect through the real verticles, as the access point stand-in does it. */
public class AccessPointConnectionTest {

	/**
	 * The rule creates the temporary folder before each test, and after it closes vert.x and
	 * deletes the folder.
	 */
	@Rule
	public AccessPointTestServer server = new AccessPointTestServer();

	@Test
	public void accessPointConnectsWithItsLocalKeyAnswersPingsAndIsDroppedWhenSilent() throws Exception {
		// A watchdog interval and keep-alive timeout of one second each let the watchdog act well
		// within the ten-second waits below.
		server.start("KeyServer.Mode=LOCAL\nWatchdog.Interval=1\nAccessPoint.Keep.Alive.Timeout.Seconds=1\n");
		AccessPointStandIn standIn = server.connect(AP);

		// The shared map of connected access points is keyed by SGTIN, so the entry for AP is the
		// one this connection created.
		ShareableHMIPAccessPoint accessPoint = server.vertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(AP);
		assertTrue(accessPoint.isConnected());
		assertEquals("2.0.9", accessPoint.getVersionInformation().getApplicationVersionAsMajorMinorPatch());
		// The connection leaves a file named after the SGTIN under the data folder that start sets
		// as persistence home.
		assertTrue(new File(server.folder.getRoot(), "data/accesspoints/" + AP).exists());
		// The comm adapter of the device held by CommDeviceHolder must be the very object stored
		// for AP in the adapter map, not merely an equal one.
		assertSame(((HomeMaticIPTRXRemoteCommDevice) CommDeviceHolder.getInstance().getObject()).getCommAdapter(),
				server.vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter").get(AP));

		// Both futures exist before the commands, so neither notification can pass unseen.
		CompletableFuture<JsonObject> keyPress = server.notified(BackendNotificationType.ACCESS_POINT_KEYPRESS, AP);
		CompletableFuture<JsonObject> firmware = server.notified(BackendNotificationType.ACCESS_POINT_FIRMWARE_INFORMATION, AP);
		standIn.command("key");
		standIn.command("firmware");
		AccessPointKeyPressNotificationDTO keyPressDTO = new AccessPointKeyPressNotificationDTO();
		keyPressDTO.init(keyPress.get(10, TimeUnit.SECONDS));
		assertEquals(1, keyPressDTO.getKeyPress());
		AccessPointFirmwareInformationNotificationDTO firmwareDTO = new AccessPointFirmwareInformationNotificationDTO();
		firmwareDTO.init(firmware.get(10, TimeUnit.SECONDS));
		assertTrue(firmwareDTO.isNewVersionAvailable());
		assertEquals(3, firmwareDTO.getPackVersion());
		// The pack version reported in the notification is also written into the access point's
		// stored version information.
		assertEquals(3, accessPoint.getVersionInformation().getPackVersion());

		// the watchdog pings an access point idle for a second; answered pings keep it, unanswered ones drop it
		server.sent("access.point.incoming.enc", body -> body.getBinary("FrameData")[0] == 34, 2).get(10, TimeUnit.SECONDS);
		assertTrue(accessPoint.isConnected());
		CompletableFuture<JsonObject> dropped = server.notified(BackendNotificationType.ACCESS_POINT_DISCONNECTED, AP);
		// After the silent command the access point no longer answers, so the next wait ends only
		// at ACCESS_POINT_DISCONNECTED.
		standIn.command("silent");
		dropped.get(10, TimeUnit.SECONDS);
		assertFalse(accessPoint.isConnected());
	}

	@Test
	public void accessPointConnectsThroughTheKeyServerUnlessItIsUnknownThere() throws Exception {
		int keyServerPort = freePort();
		server.start("KeyServer.Mode=KEYSERVER\nKeyServer.Gateway.URL=http://127.0.0.1:" + keyServerPort + "/keyserver\n");
		Properties keys = new Properties();
		// The key lookup serves keys for CRRFD and AP only, so OTHER_AP is unknown there.
		keys.setProperty(CRRFD, CRRFD_KEY);
		keys.setProperty(AP, KEY);
		CompletableFuture<Boolean> listening = new CompletableFuture<>();
		// listening completes with whether the HTTP server bound the port; the test stops at the
		// assertion if it did not.
		server.vertx.createHttpServer().requestHandler(new KeyServerStandIn(keys)).listen(keyServerPort, "127.0.0.1", r -> listening.complete(r.succeeded()));
		assertTrue(listening.get(10, TimeUnit.SECONDS));
		server.connect(AP);

		// no key data: no accept, the connection is dropped at the handshake timeout and the access point tries again
		CompletableFuture<JsonObject> connected = server.notified(BackendNotificationType.ACCESS_POINT_CONNECTED, OTHER_AP);
		// Count 2 means a second lookup put for OTHER_AP, which shows it came back for another
		// attempt.
		CompletableFuture<JsonObject> triesAgain = server.sent("access.point.lookup.put", body -> OTHER_AP.equals(body.getString("SGTIN")), 2);
		new AccessPointStandIn(server.vertx, server.port, OTHER_AP, ByteArrayUtils.getBytes(KEY)).connect();
		triesAgain.get(10, TimeUnit.SECONDS);
		// No ACCESS_POINT_CONNECTED notification for OTHER_AP may have arrived by the time the
		// second attempt is seen.
		assertFalse(connected.isDone());
	}

	@Test
	public void connectionsAreRejected() throws Exception {
		server.start("KeyServer.Mode=LOCAL\n");
		server.connect(AP);

		// a second connection of a connected access point: rejected, and the first one is pinged
		CompletableFuture<JsonObject> pong = server.sent("access.point.incoming.enc", body -> body.getBinary("FrameData")[0] == 34, 1);
		// The duplicate connection must be refused, and the already connected AP must be pinged,
		// which the pong future waits for.
		assertFalse(connectPlain(AP));
		pong.get(10, TimeUnit.SECONDS);

		// A WebSocket without any SGTIN header must be refused.
		assertFalse(connectPlain(null));

		String stored = "3014F711A0001F98A9A1FFFF";
		// A one-byte file under data/accesspoints for this SGTIN is enough to make its connection
		// fail.
		Files.write(new File(server.folder.getRoot(), "data/accesspoints/" + stored).toPath(), new byte[1]);
		assertFalse(connectPlain(stored));
		assertFalse(connectPlain("3014F711A0001F98A9A1FFFE")); // no local key

		// a wrong key: no accept, dropped at the handshake timeout
		CompletableFuture<JsonObject> connected = server.notified(BackendNotificationType.ACCESS_POINT_CONNECTED, OTHER_AP);
		CompletableFuture<JsonObject> dropped = server.notified(BackendNotificationType.ACCESS_POINT_DISCONNECTED, OTHER_AP);
		// The key given here differs from the KEY that keys.map holds for OTHER_AP.
		new AccessPointStandIn(server.vertx, server.port, OTHER_AP, new byte[16]).connect();
		dropped.get(10, TimeUnit.SECONDS);
		assertFalse(connected.isDone());

		// the authorisation fails: rejected, not left waiting
		server.vertx.eventBus().addOutboundInterceptor(c -> {
			if (c.message().address().equals("access.point.auth")) {
				c.message().fail(1, "down");
			} else {
				c.next();
			}
		});
		// connectPlain would throw a timeout after ten seconds if the server left the upgrade
		// waiting, so a false result means a real refusal.
		assertFalse(connectPlain(OTHER_AP));
	}

	/** A bare WebSocket with the SGTIN header (none for null): true if the server took it. */
	private boolean connectPlain(String sgtin) throws Exception {
		// The WebSocket goes to the root URI on the port start chose.
		WebSocketConnectOptions options = new WebSocketConnectOptions().setHost("127.0.0.1").setPort(server.port).setURI("/");
		if (sgtin != null) {
			options.addHeader("SGTIN", sgtin);
		}
		CompletableFuture<Boolean> taken = new CompletableFuture<>();
		// taken completes with whether the upgrade succeeded, so a refused handshake gives false
		// rather than an exception.
		server.vertx.createHttpClient().webSocket(options, r -> taken.complete(r.succeeded()));
		return taken.get(10, TimeUnit.SECONDS);
	}
}
