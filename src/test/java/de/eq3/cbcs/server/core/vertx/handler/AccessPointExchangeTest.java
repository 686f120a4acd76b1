/*
 * Drives an access point exchange end to end. start brings up the server in KEYSERVER mode with
 * BackendCommandHandler and a KeyServerStandIn answering from keys, then connects AP as the old
 * and OTHER_AP as the new access point. exchange sends an AccessPointExchangeCommandDTO on
 * "backend.command.hmip", waits for the notification that carries the same request id, and then
 * waits for the blacklist to empty. The key server reads the same Properties object the tests
 * change, so removing an entry mid-test changes its answers. The first test also reloads the
 * stored state in a separate Vert.x instance and forces a reconnection to check the restore step.
 */
package de.eq3.cbcs.server.core.vertx.handler;

import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.AP;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.CRRFD;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.CRRFD_KEY;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.KEY;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.OTHER_AP;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_GET_ENCRYPTED_NETWORK_KEY;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_RESTORE_NETWORK_KEY;
import static de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED;
import static de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.AccessPointNetworkKeyExchangeState;
import de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.internal.BackendCommandHandler;
import de.eq3.cbcs.server.core.persistence.PersistenceVerticle;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointExchangeCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointExchangeNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.stubs.keyserver.KeyServerStandIn;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import org.junit.Rule;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The access point exchange through the real verticles, two access point stand-ins and the key-server stand-in. */
public class AccessPointExchangeTest {

	/**
	 * OTHER_AP connects with OTHER_KEY, and the key server holds the same key for it, so the two
	 * must match.
	 */
	private static final String OTHER_KEY = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
	private static final String DEVICE = "3014F711A000000000000123";

	@Rule
	public AccessPointTestServer server = new AccessPointTestServer();

	/**
	 * Handed to the KeyServerStandIn and changed later by exchangesAreRejected.
	 */
	private final Properties keys = new Properties();
	private LocalMap<String, ShareableHMIPAccessPoint> accessPoints;
	private LocalMap<String, ShareableAccessPointBlackListItem> blackList;

	/** The server in KEYSERVER mode with the key-server stand-in; the old and the new access point connect. */
	private void start() throws Exception {
		// The port is chosen before start because the key server URL goes into the settings text.
		int keyServerPort = AccessPointTestServer.freePort();
		server.start("KeyServer.Mode=KEYSERVER\nKeyServer.Gateway.URL=http://127.0.0.1:" + keyServerPort + "/keyserver\n",
				new BackendCommandHandler());
		keys.setProperty(CRRFD, CRRFD_KEY);
		keys.setProperty(AP, KEY);
		keys.setProperty(OTHER_AP, OTHER_KEY);
		CompletableFuture<Boolean> listening = new CompletableFuture<>();
		server.vertx.createHttpServer().requestHandler(new KeyServerStandIn(keys)).listen(keyServerPort, "127.0.0.1",
				r -> listening.complete(r.succeeded()));
		assertTrue(listening.get(10, TimeUnit.SECONDS));
		server.connect(AP);
		server.connect(OTHER_AP, OTHER_KEY);
		accessPoints = server.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		blackList = server.vertx.sharedData().getLocalMap("server.hmip.core.access.point.blacklist");
	}

	@Test
	public void theNetworkKeyAndTheDevicesMoveToTheNewAccessPoint() throws Exception {
		start();
		ShareableHMIPAccessPoint oldAccessPoint = accessPoints.get(AP);
		ShareableHMIPAccessPoint newAccessPoint = accessPoints.get(OTHER_AP);
		DeviceType type = server.vertx.sharedData().<DeviceTypeMapKey, ShareableDeviceTypeList>getLocalMap("devicemanagement.hmip.devicetypes")
				.get(new DeviceTypeMapKey(1, 7)).getDeviceTypeByVersion(0x010400);
		// The device is attached in memory to the old access point only, so finding it on the new
		// one proves it was moved.
		ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE, type.getDeviceDescription(), "00A1B2", type);
		server.vertx.sharedData().getLocalMap("devicemanagement.hmip.devices").put(DEVICE, device);
		oldAccessPoint.addDevice(device);

		// the old coprocessor is asked for its network key while both access points are blacklisted
		CompletableFuture<JsonObject> asked = server.sent("access.point.outgoing",
				body -> body.getBinary("FrameData")[0] == REQUEST_GET_ENCRYPTED_NETWORK_KEY && blackList.size() == 2, 1);
		assertEquals(RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL, exchange(AP, OTHER_AP, 1));
		// isDone without a wait holds because the request was sent before the answer that exchange
		// waited for.
		assertTrue(asked.isDone());
		// The old access point is removed from the map after a successful exchange.
		assertNull(accessPoints.get(AP));
		assertSame(device, newAccessPoint.getDevice("00A1B2"));
		assertSame(newAccessPoint, device.getAccessPoint());
		// The new access point takes over the old one's address.
		assertEquals(oldAccessPoint.getAddress(), newAccessPoint.getAddress());

		// stored: loaded as at a restart
		Vertx restarted = Vertx.vertx();
		try {
			CompletableFuture<Boolean> loaded = new CompletableFuture<>();
			restarted.deployVerticle(new PersistenceVerticle(), r -> loaded.complete(r.succeeded()));
			assertTrue(loaded.get(10, TimeUnit.SECONDS));
			LocalMap<String, ShareableHMIPAccessPoint> stored = restarted.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
			// Only the new access point is stored; the old one's record is gone.
			assertEquals(Set.of(OTHER_AP), stored.keySet());
			assertEquals(DEVICE, stored.get(OTHER_AP).getDevice("00A1B2").getID());
			assertEquals(AccessPointNetworkKeyExchangeState.RESTORE_NEEDED, stored.get(OTHER_AP).getNwkExchangeState());
		} finally {
			// The extra instance is closed even when an assertion fails, so it does not outlive
			// the test.
			restarted.close();
		}

		// at its next connection the new access point takes the network key (its coprocessor checks both MICs)
		CompletableFuture<JsonObject> restore = server.sent("access.point.outgoing",
				body -> body.getBinary("FrameData")[0] == REQUEST_RESTORE_NETWORK_KEY, 1);
		// Terminating OTHER_AP's connection makes it connect again, and the CONNECTED future waits
		// for that second connection.
		CompletableFuture<JsonObject> connected = server.notified(BackendNotificationType.ACCESS_POINT_CONNECTED, OTHER_AP);
		server.vertx.eventBus().publish("access.point.connection.terminate", new JsonObject().put("AccessPointId", OTHER_AP)
				.put("connectionTerminateEventOrigin", "connectionTerminateReasonAdapterBackendCommand"));
		connected.get(10, TimeUnit.SECONDS);
		assertTrue(restore.isDone());
		// After the restore frame, the in-memory state moves from RESTORE_NEEDED to BACKUP_DONE.
		assertEquals(AccessPointNetworkKeyExchangeState.BACKUP_DONE, newAccessPoint.getNwkExchangeState());
	}

	@Test
	public void exchangesAreRejected() throws Exception {
		start();
		// This id is in the map but never connected.
		String loadedOnly = "3014F711A0001F98A9A1B2C5";
		accessPoints.put(loadedOnly, new ShareableHMIPAccessPoint(server.vertx, loadedOnly));
		// an unknown old access point, one that is not connected
		assertEquals(RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED, exchange("3014F711A0001F98A9A1FFFF", OTHER_AP, 1));
		assertEquals(RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED, exchange(loadedOnly, OTHER_AP, 2));
		// a new access point that has not connected since the start: no nonce and MIC for the key server
		assertEquals(RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED, exchange(AP, loadedOnly, 3));
		// the key server refuses
		keys.remove(OTHER_AP);
		assertEquals(RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED, exchange(AP, OTHER_AP, 4));
		// A refused exchange leaves the old access point in place.
		assertNotNull(accessPoints.get(AP));
		// the network key cannot be stored (its folder is a file): rejected, not announced as successful
		keys.setProperty(OTHER_AP, OTHER_KEY);
		Path networkKeys = server.folder.getRoot().toPath().resolve("data/networkkeys");
		// Files.delete only removes an empty directory, so this relies on the rejected exchanges
		// above having stored no network key.
		Files.delete(networkKeys);
		Files.createFile(networkKeys);
		assertEquals(RESPONSE_ACCESSPOINT_EXCHANGE_REJECTED, exchange(AP, OTHER_AP, 5));
	}

	/** Sends the command; the backends' answer, once the blacklist is empty again. */
	private BackendNotificationType exchange(String oldId, String newId, int requestId) throws Exception {
		// The future is registered before the command is sent, so the answer cannot be missed; it
		// waits up to 20 seconds.
		CompletableFuture<JsonObject> answer = server.sent("backend.notification.hmip", body -> body.containsKey("accesspoint.exchange.new.id")
				&& body.getInteger("request.id") == requestId, 1);
		server.vertx.eventBus().send("backend.command.hmip", new AccessPointExchangeCommandDTO(oldId, "test", requestId, newId).toJson());
		AccessPointExchangeNotificationDTO notification = new AccessPointExchangeNotificationDTO();
		notification.init(answer.get(20, TimeUnit.SECONDS));
		assertEquals(newId, notification.getNewAccessPointId());
		// lifted right after the answer is published
		for (long end = System.currentTimeMillis() + 5000; !blackList.isEmpty();) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		return notification.getNotificationType();
	}
}
