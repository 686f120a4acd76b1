package de.eq3.cbcs.server.core.vertx;

import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.AP;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.CRRFD;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.CRRFD_KEY;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.KEY;
import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.freePort;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.AccessPointUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.DeviceUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.ExtendedLegacyNotificationHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyAPIWorker;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyBackendClient;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyConnector;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.internal.TransactionWorker;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.stubs.accesspoint.AccessPointStandIn;
import de.eq3.stubs.backend.BackendStandIn;
import de.eq3.stubs.keyserver.KeyServerStandIn;

import io.vertx.core.json.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Devices join an access point in install mode, through the real verticles and the access point stand-in's device. */
public class InclusionTest {

	private static final String DEVICE = "3014F711A00000000000D001";
	private static final String SECOND = "3014F711A00000000000D002";
	private static final String SECOND_KEY = "00112233445566778899AABBCCDDEEFF";

	@Rule
	public AccessPointTestServer server = new AccessPointTestServer();

	/**
	 * Each backend call arrives here as a string, and the first test polls it.
	 */
	private final BlockingQueue<String> backendCalls = new LinkedBlockingQueue<>();
	private BackendStandIn backend;
	private ShareableHMIPAccessPoint accessPoint;

	@After
	public void stopBackend() {
		// Only the first test creates a backend, so the field can be null here.
		if (backend != null) {
			backend.stop();
		}
	}

	private void start(String settings) throws Exception {
		server.start(settings, new TransactionWorker(), new InclusionHandler(), new KeyServerWorker(), new LegacyConnector(), new LegacyAPIWorker(),
				new ExtendedLegacyNotificationHandler());
	}

	private AccessPointStandIn connect() throws Exception {
		AccessPointStandIn standIn = server.connect(AP);
		// The access point object is looked up only after the connection, when the map holds it
		// for AP.
		accessPoint = server.vertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(AP);
		return standIn;
	}

	@Test
	public void deviceJoinsThroughTheKeyServerReachesTheBackendIsSavedAndJoinsAgain() throws Exception {
		// Both ports are chosen before start because the settings text has to name them.
		int keyServerPort = freePort();
		int legacyPort = freePort();
		start("KeyServer.Mode=KEYSERVER\nKeyServer.Gateway.URL=http://127.0.0.1:" + keyServerPort + "/keyserver\nLegacy.Port="
				+ legacyPort + "\n");
		Properties keys = new Properties();
		keys.setProperty(CRRFD, CRRFD_KEY);
		keys.setProperty(AP, KEY);
		keys.setProperty(DEVICE, "00000000000000000000000000000000");
		CompletableFuture<Boolean> listening = new CompletableFuture<>();
		// The key-server listener must be up before AP connects, so the test waits for listen to
		// succeed.
		server.vertx.createHttpServer().requestHandler(new KeyServerStandIn(keys)).listen(keyServerPort, "127.0.0.1", r -> listening.complete(r.succeeded()));
		assertTrue(listening.get(10, TimeUnit.SECONDS));
		AccessPointStandIn standIn = connect();
		// The count covers everything the rule and start deploy; adding or removing a worker
		// changes the number this waits for.
		await(() -> server.vertx.deploymentIDs().size() == 15);
		backend = new BackendStandIn(0, backendCalls::add);
		// The init call hands the backend's URL to the legacy layer; the wait below ends once
		// "legacy.clients" holds that one client, so later device notifications have somewhere to
		// go.
		new LegacyBackendClient("UTF-8", "test", "http://127.0.0.1:" + legacyPort).call("init", backend.getUrl(), "test");
		await(() -> server.vertx.sharedData().getLocalMap("legacy.clients").size() == 1);

		AccessPointUtil.setInclusionMode(true, 60, "", server.vertx);
		// The future is registered before the include command so the notification cannot be
		// missed.
		CompletableFuture<JsonObject> included = server.notified(BackendNotificationType.DEVICE_INCLUDED, AP);
		standIn.command("include");
		included.get(10, TimeUnit.SECONDS);
		String newDevices;
		// Other backend calls are skipped until one starts with "newDevices"; poll returns null
		// after 10 seconds of silence, which ends the loop.
		do {
			newDevices = backendCalls.poll(10, TimeUnit.SECONDS);
		} while (newDevices != null && !newDevices.startsWith("newDevices"));
		assertTrue(newDevices, newDevices.contains("ADDRESS=" + DEVICE + ",") && newDevices.contains("HmIP-PS"));
		// Only one device is expected in the map, so the first value is the included one.
		HMIPDevice device = accessPoint.getDeviceMap().values().iterator().next();
		assertEquals(DEVICE, device.getID());
		assertEquals(InclusionState.INCLUDED, device.getInclusionState());
		// The assigned address must be "B" followed by five hex digits.
		assertTrue(device.getAddress().matches("B[0-9A-F]{5}"));
		assertEquals(0x010400, device.getFirmwareVersion());
		assertEquals(5, DeviceUtil.getDeviceDescriptions(server.vertx).length);
		// Saving writes one file per device, named by its id, under data/devices.
		assertTrue(new File(server.folder.getRoot(), "data/devices/" + DEVICE).exists());

		// a known device joins again at any time, as itself
		AccessPointUtil.setInclusionMode(false, 0, "", server.vertx);
		CompletableFuture<JsonObject> reincluded = server.notified(BackendNotificationType.DEVICE_REINCLUDED, AP);
		// With install mode off, this join only succeeds because DEVICE is already known.
		standIn.include();
		reincluded.get(10, TimeUnit.SECONDS);
		assertEquals(1, accessPoint.getDeviceMap().size());
		// Re-inclusion keeps one entry under the same address instead of adding a second.
		assertEquals(device, accessPoint.getDeviceMap().get(device.getAddress()));
	}

	@Test
	public void devicesAreRefusedOutsideInstallModeOffTheWhitelistAndWithAWrongKey() throws Exception {
		start("KeyServer.Mode=LOCAL\n");
		AccessPointStandIn standIn = connect();
		// the install mode has timed out
		AccessPointUtil.setInclusionMode(true, 1, "", server.vertx);
		await(() -> accessPoint.getInclusionMode() == InclusionMode.MODE_OFF);
		standIn.include();

		// a whitelist with the second device and its key: the first is not on it, the second must have that key
		RpcStruct entry = new RpcStruct();
		entry.put("ADDRESS", SECOND);
		entry.put("KEY_MODE", "LOCAL");
		entry.put("KEY", SECOND_KEY);
		AccessPointUtil.setInclusionMode(true, 60, new RpcStruct[] { entry }, server.vertx);
		// DEVICE is not on the whitelist, so this attempt must add nothing.
		standIn.include();
		CompletableFuture<JsonObject> refused = server.sent("keyserver.in.hmip", body -> !body.getBoolean("inclusion.accepted"), 1);
		// SECOND is on the whitelist but is offered with KEY, not SECOND_KEY, so the key server
		// answer sent on "keyserver.in.hmip" must refuse it.
		standIn.command("device " + SECOND + " " + KEY);
		standIn.include();
		refused.get(10, TimeUnit.SECONDS);

		CompletableFuture<JsonObject> included = server.notified(BackendNotificationType.DEVICE_INCLUDED, AP);
		standIn.command("device " + SECOND + " " + SECOND_KEY);
		standIn.include();
		included.get(10, TimeUnit.SECONDS);
		// Only SECOND is in the map, so none of the earlier refused attempts added a device.
		assertEquals(1, accessPoint.getDeviceMap().size());
		HMIPDevice device = accessPoint.getDeviceMap().values().iterator().next();
		assertEquals(SECOND, device.getID());
		assertArrayEquals(ByteArrayUtils.getBytes(SECOND_KEY), device.getInclusionMetaData().getInclusionKey());
		// DEVICE never joined in this test, so nothing was stored for it.
		assertFalse(new File(server.folder.getRoot(), "data/devices/" + DEVICE).exists());
	}

	/**
	 * Polls the condition every 20 ms and fails with "timed out" once 10 seconds have passed.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean();) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
