/*
 * Tests the XML-RPC interface of the server end to end. setUp writes a config with a temporary
 * persistence home and a free port and loads it; start then deploys the four verticles that serve
 * the interface. Each request is a hand-built methodCall sent over HTTP, and the reply is parsed
 * back into an RpcResponse. The server finds the access point through the shared local map that
 * connectAccessPoint fills, and it receives notifications published on the event bus. A
 * BackendStandIn records each call the server makes to a registered backend as a string in
 * backendCalls, which the tests read in order.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.legacy.communication.rpc.internal.format.xml.XmlRequestResponseProcessor;
import de.eq3.cbcs.legacy.communication.rpc.internal.rpc.RpcResponse;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.PersistenceVerticle;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDutyCycleNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointKeyPressNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceRawApplicationFrameNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;
import de.eq3.stubs.backend.BackendStandIn;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

public class LegacyApiTest {

	private static final String AP = "3014F711A0001F98A9A1B2C3";
	private static final String DEVICE = "3014F711A000000000000123";

	private final BlockingQueue<String> backendCalls = new LinkedBlockingQueue<>();
	private int port;
	private Vertx vertx;
	private ShareableHMIPAccessPoint accessPoint;
	private BackendStandIn backend;

	@Before
	public void setUp() throws Exception {
		File home = Files.createTempDirectory("legacy").toFile();
		// Binding port 0 yields a free port; the socket is closed at once so the server can listen
		// on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File conf = new File(home, "test.conf");
		// Backslashes are turned into slashes so that a Windows temporary path is written to the
		// file without them.
		Files.write(conf.toPath(), ("Persistence.Home=" + home.getPath().replace('\\', '/') + "\nLegacy.Port=" + port + "\n").getBytes());
		ServiceProperties.load(conf.getPath());
	}

	@After
	public void tearDown() {
		// Null when a test never made a backend or stopped it already.
		if (backend != null) {
			backend.stop();
		}
		vertx.close();
	}

	/** Starts the XML-RPC part of the server as HMIPServer joins it. */
	private void start() {
		vertx = Vertx.vertx();
		Condition.deploy(vertx, new PersistenceVerticle(), new LegacyConnector(), new LegacyAPIWorker(), new ExtendedLegacyNotificationHandler());
		// The test relies on all four deployments being in place before the first request.
		await(() -> vertx.deploymentIDs().size() == 4);
	}

	private void connectAccessPoint() {
		accessPoint = new ShareableHMIPAccessPoint(vertx, AP);
		// Reported as CONNECTED by listBidcosInterfaces.
		accessPoint.setConnected(true);
		DeviceType type = new DeviceType(1, 1, new HMIPDeviceDescription("HmIP-PS", 2));
		// The one device, of type HmIP-PS, that listDevices reports with its two channels.
		accessPoint.getDeviceMap().put("00A1B2", new ShareableHMIPDevice(DEVICE, type.getDeviceDescription(), "00A1B2", 0x010400, 0,
				(byte) 0, ListenerMode.PERMANENT_LISTENER, type));
		// Only from here on do requests find the access point; before this they fault with
		// AccessPointNotFoundException.
		vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").put(AP, accessPoint);
	}

	private static void await(BooleanSupplier condition) {
		// Polls every 20 ms for at most ten seconds, then fails the test; an interrupt ends the
		// wait with an IllegalStateException.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private RpcResponse post(String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port).openConnection();
		// Writing a body makes HttpURLConnection send a POST.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new XmlRequestResponseProcessor(null).parseResponse(in, "UTF-8");
		}
	}

	private RpcResponse call(String method, String... values) throws Exception {
		// Each value goes into the body verbatim, so the caller writes the type tag itself; a
		// value without one is an XML-RPC string.
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>" + method + "</methodName><params>");
		for (String value : values) {
			body.append("<param><value>").append(value).append("</value></param>\n");
		}
		return post(body.append("</params></methodCall>").toString());
	}

	private Object result(String method, String... values) throws Exception {
		RpcResponse response = call(method, values);
		// Fails on a fault and shows the fault's result as the message.
		assertFalse(String.valueOf(response.getResult()), response.isFault());
		return response.getResult();
	}

	private static String faultString(RpcResponse response) {
		assertTrue(response.isFault());
		// A fault's result is a struct whose faultString the tests match.
		return (String) ((Map<?, ?>) response.getResult()).get("faultString");
	}

	private void publish(INotificationDTO notification) {
		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}

	private String nextBackendCall() throws InterruptedException {
		// Null after ten seconds, so a call the server never made fails the assertion instead of
		// blocking.
		return backendCalls.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void interfacesAndInstallModeNeedAnAccessPoint() throws Exception {
		start();
		for (String method : new String[] { "listBidcosInterfaces", "getInstallMode", "listDevices" }) {
			assertTrue(faultString(call(method)).contains("AccessPointNotFoundException"));
		}
		// The third parameter is an empty value here.
		assertTrue(faultString(call("setInstallMode", "<boolean>1</boolean>", "<i4>60</i4>", "")).contains("AccessPointNotFoundException"));

		connectAccessPoint();
		Map<?, ?> info = (Map<?, ?>) ((Object[]) result("listBidcosInterfaces"))[0];
		assertEquals(AP, info.get("ADDRESS"));
		assertEquals(true, info.get("CONNECTED"));
		// Install mode on for 60 seconds with no device list lets every device in.
		result("setInstallMode", "<boolean>1</boolean>", "<int>60</int>", "<string></string>");
		assertEquals(InclusionMode.MODE_ALL, accessPoint.getInclusionMode());
		int left = (Integer) result("getInstallMode");
		// Allows up to two seconds to pass between setting and reading the remaining time.
		assertTrue(String.valueOf(left), left >= 58 && left <= 60);
		result("setInstallMode", "<boolean>0</boolean>", "<i4>0</i4>", "");
		assertEquals(0, result("getInstallMode"));

		// A device list turns the mode into MODE_LIST. The lower case address is stored upper
		// case, KEY_MODE LOCAL becomes VIA_DEVICE_LOCAL_KEY and the hex key becomes the bytes 0 to
		// 15.
		result("setInstallMode", "<boolean>1</boolean>", "<i4>60</i4>", "<array><data><value><struct>"
				+ "<member><name>ADDRESS</name><value>3014f711a000000000000456</value></member>"
				+ "<member><name>KEY_MODE</name><value>LOCAL</value></member>"
				+ "<member><name>KEY</name><value><string>000102030405060708090A0B0C0D0E0F</string></value></member>"
				+ "</struct></value></data></array>");
		assertEquals(InclusionMode.MODE_LIST, accessPoint.getInclusionMode());
		InclusionMetadata whitelisted = accessPoint.getInclusionDataFromWhiteList("3014F711A000000000000456");
		assertEquals(InclusionKeyMode.VIA_DEVICE_LOCAL_KEY, whitelisted.getKeyMode());
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 }, whitelisted.getInclusionKey());
	}

	@Test
	public void listDevicesAndFaults() throws Exception {
		start();
		connectAccessPoint();
		Object[] devices = (Object[]) result("listDevices");
		// The device and its channels 0 and 1, the device first and channel 1 last.
		assertEquals(3, devices.length);
		Map<?, ?> device = (Map<?, ?>) devices[0];
		assertEquals(DEVICE, device.get("ADDRESS"));
		assertEquals("HmIP-PS", device.get("TYPE"));
		assertArrayEquals(new Object[] { DEVICE + ":0", DEVICE + ":1" }, (Object[]) device.get("CHILDREN"));
		Map<?, ?> channel = (Map<?, ?>) devices[2];
		assertEquals(DEVICE + ":1", channel.get("ADDRESS"));
		assertEquals(DEVICE, channel.get("PARENT"));
		assertEquals(1, channel.get("INDEX"));

		assertTrue(faultString(call("noSuchMethod")).startsWith("Unknown method"));
		// A string where a boolean belongs is reported as a wrong argument, not as a parse error.
		assertTrue(faultString(call("setInstallMode", "<string>on</string>", "<i4>60</i4>", "")).startsWith("Unknown method or wrong arguments"));
		// Unfinished XML and an int that does not parse both give the same fault.
		assertEquals("Can not handle request", faultString(post("<methodCall><methodName>getInstallMode")));
		assertEquals("Can not handle request", faultString(call("setInstallMode", "<boolean>1</boolean>", "<i4>sixty</i4>", "")));
		// a request whose DTD declares an external entity does not get the file's content into the call
		File file = Files.createTempFile("entity", ".txt").toFile();
		Files.write(file.toPath(), "fileContent".getBytes());
		RpcResponse entity = post("<?xml version=\"1.0\"?><!DOCTYPE methodCall [<!ENTITY name SYSTEM \"" + file.toURI()
				+ "\">]><methodCall><methodName>&name;</methodName><params/></methodCall>");
		// Whatever the reply holds, it must not include the entity file's text.
		assertFalse(String.valueOf(entity.getResult()), String.valueOf(entity.getResult()).contains("fileContent"));
	}

	@Test
	public void backendsAreSynchronisedAndGetTheEvents() throws Exception {
		start();
		connectAccessPoint();
		// Each call the server makes to this backend is added to backendCalls.
		backend = new BackendStandIn(0, backendCalls::add);
		LocalMap<String, LegacyBackendClient> clients = vertx.sharedData().getLocalMap("legacy.clients");
		// Registering under the id "test" makes the server ask the backend for its devices and
		// then announce the one it has.
		result("init", backend.getUrl(), "test");
		assertEquals("listDevices[test]", nextBackendCall());
		assertTrue(nextBackendCall().startsWith("newDevices[test, [{ADDRESS=" + DEVICE + ", TYPE=HmIP-PS"));
		// The client shows up in the shared map only after the synchronisation.
		await(() -> clients.containsKey("test"));

		result("ping", "x");
		// A ping comes back as a PONG event on CENTRAL:0 carrying the ping's value.
		assertEquals("event[test, CENTRAL:0, PONG, x]", nextBackendCall());
		publish(new AccessPointDutyCycleNotificationDTO(AP, "event", -1, BackendNotificationType.DUTY_CYCLE_EVENT, 12.5f));
		assertEquals("event[test, " + AP + ":0, DUTY_CYCLE, 12.5]", nextBackendCall());
		publish(new AccessPointKeyPressNotificationDTO(AP, "event", -1, BackendNotificationType.ACCESS_POINT_KEYPRESS, (byte) 0x81));
		// The key press byte 0x81 is reported unsigned, as 129.
		assertEquals("event[test, " + AP + ":0, KEY_PRESS, 129]", nextBackendCall());
		DeviceRawApplicationFrameNotificationDTO testResult = new DeviceRawApplicationFrameNotificationDTO(AP, DEVICE,
				BackendNotificationType.REPORT_DEVICE_TEST_RESULT);
		testResult.setApplicationFramePayloadRaw(new byte[] { 0x12, (byte) 0xAB });
		publish(testResult);
		// The raw payload bytes 0x12 0xAB are sent as the hex string 12AB on the device's channel
		// 0.
		assertEquals("event[test, " + DEVICE + ":0, OEM, 12AB]", nextBackendCall());

		// after a restart the backend comes from the handler list file and forgets a device the server does not know
		RpcStruct unknown = new RpcStruct();
		unknown.put("ADDRESS", "3014F711A000000000000999");
		unknown.put("VERSION", 1);
		// The backend now knows a device the server has never had, for the synchronisation after
		// the restart.
		backend.newDevices("test", new RpcStruct[] { unknown });
		CompletableFuture<Void> closed = new CompletableFuture<>();
		vertx.close(r -> closed.complete(null));
		// The new Vertx is made only once the old one has fully shut down.
		closed.get(10, TimeUnit.SECONDS);
		vertx = Vertx.vertx();
		// The access point is in place before the deployment, so the synchronisation of the
		// reloaded backend sees the known device.
		connectAccessPoint();
		Condition.deploy(vertx, new PersistenceVerticle(), new LegacyConnector(), new LegacyAPIWorker(), new ExtendedLegacyNotificationHandler());
		assertEquals("listDevices[test]", nextBackendCall());
		assertEquals("deleteDevices[test, [3014F711A000000000000999]]", nextBackendCall());
		await(() -> vertx.deploymentIDs().size() == 4);
		result("ping", "y");
		assertEquals("event[test, CENTRAL:0, PONG, y]", nextBackendCall());

		LocalMap<String, LegacyBackendClient> restartedClients = vertx.sharedData().getLocalMap("legacy.clients");
		// Init with an empty interface id removes the backend again.
		result("init", backend.getUrl(), "");
		await(() -> restartedClients.isEmpty());
		result("init", backend.getUrl(), "again");
		await(() -> restartedClients.containsKey("again"));
		LegacyBackendClient again = restartedClients.get("again");
		backend.stop();
		backend = null;
		// The first event to the stopped backend marks its client dead; the next one removes it
		// from the map.
		publish(new AccessPointDutyCycleNotificationDTO(AP, "event", -1, BackendNotificationType.DUTY_CYCLE_EVENT, 1f));
		await(again::isDead);
		publish(new AccessPointDutyCycleNotificationDTO(AP, "event", -1, BackendNotificationType.DUTY_CYCLE_EVENT, 2f));
		await(restartedClients::isEmpty);
	}
}
