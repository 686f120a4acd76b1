/*
 * Runs the LiveUpdateSubsystem with the TransactionWorker, InclusionHandler and KeyServerWorker
 * against a connected AccessPointStandIn, whose device takes the update. start writes random
 * firmware images to a temporary folder named in the settings and sets short retry and timeout
 * limits. It also adds an outbound interceptor that counts, in written, each live update frame
 * type written to the coprocessor. Tests then include devices, start an update on the subcommand
 * queue or through the legacy API, and check the answers, the handler's end codes, the counts in
 * written and the transaction manager's live update flag.
 */
package de.eq3.cbcs.server.core.live_otau;

import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.AP;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_LIVE_OTAU_WRITE_FRAME;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.RESPONSE_NAK;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_LIVE_UPDATE_START_UPDATE_RESPONSE_CODE;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.QUEUE_FIRMWARE_LIVE_UPDATE_START_COMMAND_RESPONSE;
import static de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.QUEUE_FIRMWARE_LIVE_UPDATE_SUB_COMMAND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDutyCycleCommand;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.AccessPointUtil;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.ExtendedLegacyNotificationHandler;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyAPIWorker;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyBackendClient;
import de.eq3.cbcs.legacy.bidcos.rpc.internal.LegacyConnector;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.UpdateFrameType;
import de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.internal.TransactionWorker;
import de.eq3.cbcs.server.core.vertx.InclusionHandler;
import de.eq3.cbcs.server.core.vertx.KeyServerWorker;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.stubs.accesspoint.AccessPointStandIn;
import de.eq3.stubs.backend.BackendStandIn;

import io.vertx.core.Verticle;
import io.vertx.core.json.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/** Live firmware updates through the real subsystem, handler and remote comm adapter and the access point stand-in's device. */
public class LiveUpdateTest {

	/**
	 * Every test writes an image of type 00010001 for DEVICE; OTHER_DEVICE is included with type
	 * 00010002, for which no image is written.
	 */
	private static final String DEVICE = "3014F711A00000000000D001";
	private static final String OTHER_DEVICE = "3014F711A00000000000D002";
	private static final String DEVICE_KEY = "00000000000000000000000000000000";

	@Rule
	public AccessPointTestServer server = new AccessPointTestServer();

	/**
	 * backendCalls gets one string per call the BackendStandIn receives; written is updated from
	 * an event bus interceptor, hence the concurrent map and atomic counters.
	 */
	private final BlockingQueue<String> backendCalls = new LinkedBlockingQueue<>();
	private final Map<UpdateFrameType, AtomicInteger> written = new ConcurrentHashMap<>();
	private BackendStandIn backend;
	private AccessPointStandIn standIn;
	private ShareableHMIPAccessPoint accessPoint;
	/**
	 * System.out as it was, restored after each test because the first test redirects it.
	 */
	private final PrintStream out = System.out;

	@After
	public void stop() {
		System.setOut(out);
		// Only the legacy test creates a backend, so the null check covers the others.
		if (backend != null) {
			backend.stop();
		}
	}

	/** Starts the server with the images (name, length), the settings and the verticles, connects the stand-in, install mode on. */
	private void start(String settings, Object[] images, Verticle... more) throws Exception {
		File firmware = server.folder.newFolder("firmware");
		// images alternates file name and length and is walked two entries at a time; for example
		// { "a.bin", 300 } writes one 300-byte file of random bytes.
		for (int i = 0; i < images.length; i += 2) {
			byte[] image = new byte[(Integer) images[i + 1]];
			new Random().nextBytes(image);
			Files.write(new File(firmware, (String) images[i]).toPath(), image);
		}
		// Verticles that every test needs, plus any extra ones passed in.
		List<Verticle> verticles = new ArrayList<>(Arrays.asList(new TransactionWorker(), new InclusionHandler(), new KeyServerWorker(),
				new LiveUpdateSubsystem()));
		verticles.addAll(Arrays.asList(more));
		// Backslashes become slashes in the folder path; page retry 2, global retry 1 and a 100 ms
		// frame response timeout keep failing updates short, and the caller's settings come after
		// these lines.
		server.start("KeyServer.Mode=LOCAL\nFirmwareUpdate.Live.OTAU.firmware.directory=" + firmware.getPath().replace('\\', '/')
				+ "\nFirmwareUpdate.Live.OTAU.handler.max.page.retry=2\nFirmwareUpdate.Live.OTAU.handler.max.global.retry=1"
				+ "\nFirmwareUpdate.Live.OTAU.handler.update.frame.response.timeout=100\n" + settings, verticles.toArray(new Verticle[0]));
		standIn = server.connect(AP);
		accessPoint = server.vertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(AP);
		// Counts each live update write frame under every type that its tenth byte carries; other
		// addresses get a one-byte array so the same first-byte check runs, and every message is
		// passed on.
		server.vertx.eventBus().addOutboundInterceptor(context -> {
			byte[] request = context.message().address().equals("access.point.outgoing")
					? ((JsonObject) context.message().body()).getBinary("FrameData") : new byte[1];
			if (request[0] == REQUEST_LIVE_OTAU_WRITE_FRAME) {
				UpdateFrameType.getTypes(request[9]).forEach(type -> written.computeIfAbsent(type, t -> new AtomicInteger()).incrementAndGet());
			}
			context.next();
		});
		// Inclusion mode is switched on once, for the include calls that follow.
		AccessPointUtil.setInclusionMode(true, 60, "", server.vertx);
	}

	private void include(String sgtin, String type) throws Exception {
		// The DEVICE_INCLUDED future is registered before the device is announced and included.
		CompletableFuture<JsonObject> included = server.notified(BackendNotificationType.DEVICE_INCLUDED, AP);
		standIn.command("device " + sgtin + " " + DEVICE_KEY + " " + type);
		standIn.include();
		included.get(10, TimeUnit.SECONDS);
	}

	/** Sends the start command, returns the answer. */
	private String startUpdate(String deviceId) throws Exception {
		// The answer is matched by device ID, so an answer for another device is not taken.
		CompletableFuture<JsonObject> answer = server.sent(QUEUE_FIRMWARE_LIVE_UPDATE_START_COMMAND_RESPONSE,
				body -> deviceId.equals(body.getString(JSON_ELEMENT_DEVICE_ID)), 1);
		server.vertx.eventBus().send(QUEUE_FIRMWARE_LIVE_UPDATE_SUB_COMMAND, new JsonObject().put(JSON_ELEMENT_DEVICE_ID, deviceId));
		return answer.get(10, TimeUnit.SECONDS).getString(JSON_ELEMENT_FIRMWARE_LIVE_UPDATE_START_UPDATE_RESPONSE_CODE);
	}

	private CompletableFuture<JsonObject> handlerEnds(String code, int count) {
		// The count-th handler response with the given end code, such as TASK_FINISHED or
		// TASK_ABORTED.
		return server.sent("firmware.live.update.handler.response", body -> code.equals(body.getString("firmwareupdate.handler.response.code")),
				count);
	}

	@Test
	public void installFirmwareUpdatesTheDeviceAndTheBackendSeesItsStates() throws Exception {
		int legacyPort = AccessPointTestServer.freePort();
		// Two images for type 00010001; the CRC check below shows that the 2500-byte 010600 image
		// is the one the device must receive.
		start("Legacy.Port=" + legacyPort + "\n", new Object[] { "00010001_010600.bin", 2500, "00010001_010500.bin", 100 }, new LegacyConnector(),
				new LegacyAPIWorker(), new ExtendedLegacyNotificationHandler());
		// Port 0 for the backend; the client registers its URL with init, and the loop waits up to
		// ten seconds, in 20 ms steps, until the legacy.clients map shows the registration.
		backend = new BackendStandIn(0, backendCalls::add);
		LegacyBackendClient client = new LegacyBackendClient("UTF-8", "test", "http://127.0.0.1:" + legacyPort);
		client.call("init", backend.getUrl(), "test");
		for (long end = System.currentTimeMillis() + 10000; server.vertx.sharedData().getLocalMap("legacy.clients").isEmpty();) {
			assertTrue("not registered", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		include(DEVICE, "00010001");
		// Output is captured from here on, so the device's printed summary can be checked.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		CompletableFuture<JsonObject> finished = handlerEnds("TASK_FINISHED", 1);
		// The third persistence message for DEVICE.
		CompletableFuture<JsonObject> saved = server.sent("persistence.hmip", body -> DEVICE.equals(body.getString("device.id")), 3);

		assertEquals(true, client.call("installFirmware", DEVICE));
		finished.get(10, TimeUnit.SECONDS);
		saved.get(10, TimeUnit.SECONDS);
		List<String> states = new ArrayList<>();
		List<Double> progress = new ArrayList<>();
		while (!states.contains("INACTIVE")) {
			// Each backend call string is split on brackets and commas, each with an optional
			// space after it; event[0] is the method, event[3] the value key and event[4] the
			// value.
			String[] event = backendCalls.poll(10, TimeUnit.SECONDS).split("[\\[\\],] ?");
			// A state is added only when it differs from the last one, so repeated
			// LIVE_UPDATE_STATE events collapse; progress is kept only while DATA_TRANSFER is
			// current.
			if (event[0].equals("event") && event[3].equals("LIVE_UPDATE_STATE") && !event[4].equals(states.isEmpty() ? "" : states.get(states.size() - 1))) {
				states.add(event[4]);
			} else if (event[0].equals("event") && event[3].equals("LIVE_UPDATE_PROGRESS") && states.get(states.size() - 1).equals("DATA_TRANSFER")) {
				progress.add(Double.valueOf(event[4]));
			}
		}
		assertEquals(Arrays.asList("PREPARING", "REBOOT_PRE", "DATA_TRANSFER", "REBOOT_POST", "INACTIVE"), states);
		// progress rises page by page: 42 frames (init, 3 pages of 16, 16 and 8 frames, end)
		double[] expected = { 0, 1, 17, 33, 41 };
		assertEquals(expected.length, progress.size());
		for (int i = 0; i < expected.length; i++) {
			// Each value is frames done out of 42: after the second page, 33 frames give 100.0 /
			// 42 * 33, about 78.571.
			assertEquals(100.0 / 42 * expected[i], progress.get(i), 0.001);
		}

		// The CRC-32 of the written image must match what the device printed, formatted as eight
		// upper-case hex digits.
		byte[] image = Files.readAllBytes(new File(server.folder.getRoot(), "firmware/00010001_010600.bin").toPath());
		CRC32 crc = new CRC32();
		crc.update(image);
		assertTrue(printed.toString(), printed.toString().contains(String.format("device received an image of 2500 bytes, CRC-32 %08X%n",
				crc.getValue())));
		// DEVICE is the only device included in this test, so the map's first value is it.
		HMIPDevice device = accessPoint.getDeviceMap().values().iterator().next();
		assertEquals(HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE, device.getLiveUpdateState());
		assertFalse(accessPoint.getTransactionManager().isLiveUpdateInProgress());
	}

	@Test
	public void updateIsRefusedWithoutImageOrConnectionRetriesPagesThenAllAndAbortsAlsoOnDisconnect() throws Exception {
		start("", new Object[] { "00010001_010600.bin", 300 });
		include(OTHER_DEVICE, "00010002");
		include(DEVICE, "00010001");
		// No image exists for type 00010002, so the start is refused and no live update is
		// flagged.
		assertEquals("NO_IMAGE", startUpdate(OTHER_DEVICE));
		assertFalse(accessPoint.getTransactionManager().isLiveUpdateInProgress());

		// the device drops the image data: each try sends the page 3 times (2 page retries), 2 tries (1 global retry)
		CompletableFuture<JsonObject> aborted = handlerEnds("TASK_ABORTED", 1);
		standIn.command("drop");
		assertEquals("STARTED", startUpdate(DEVICE));
		// A second start while the first is running answers UPDATE_RUNNING.
		assertEquals("UPDATE_RUNNING", startUpdate(DEVICE));
		// While the update runs, adding a transaction does not ask for a worker start.
		assertFalse(accessPoint.getTransactionManager().addTransaction(new Transaction("test", 1, TransactionPriority.NORMAL, null,
				new ArrayList<>(Arrays.asList(new AccessPointCoprocessorGetDutyCycleCommand())))));
		aborted.get(10, TimeUnit.SECONDS);
		// With 2 tries, init is written twice and the page 2 × 3 = 6 times; each page send has 4
		// part frames, giving 6 × 4 = 24.
		assertEquals(2, written.get(UpdateFrameType.FRAMETYPE_UPDATE_INIT).get());
		assertEquals(6, written.get(UpdateFrameType.FRAMETYPE_UPDATE).get());
		assertEquals(6 * 4, written.get(UpdateFrameType.FRAMETYPE_UPDATE_PART).get());
		assertFalse(accessPoint.getTransactionManager().isLiveUpdateInProgress());

		// an unanswered update ends when the access point disconnects; then it is not connected
		aborted = handlerEnds("TASK_ABORTED", 1);
		// The access point stops answering, so only the disconnect can end this update.
		standIn.command("mute");
		assertEquals("STARTED", startUpdate(DEVICE));
		CompletableFuture<JsonObject> disconnected = server.notified(BackendNotificationType.ACCESS_POINT_DISCONNECTED, AP);
		// The terminate event names the access point and the origin of the termination.
		server.vertx.eventBus().publish("access.point.connection.terminate", new JsonObject().put("AccessPointId", AP)
				.put("connectionTerminateEventOrigin", "connectionTerminateReasonAdapterBackendCommand"));
		disconnected.get(10, TimeUnit.SECONDS);
		aborted.get(10, TimeUnit.SECONDS);
		// After the disconnect, a start is refused as NOT_CONNECTED.
		assertEquals("NOT_CONNECTED", startUpdate(DEVICE));
	}

	@Test
	public void aPageFrameSentAgainAfterANakLeavesNoStaleResponseTimer() throws Exception {
		// The response timeout is raised to 500 ms, and the later 600 ms sleep is longer than
		// that, so a stale timer would have time to fire a resend.
		start("FirmwareUpdate.Live.OTAU.handler.update.frame.response.timeout=500\n", new Object[] { "00010001_010600.bin", 300 });
		include(DEVICE, "00010001");
		// the coprocessor NAKs the first page frame
		AtomicBoolean refused = new AtomicBoolean();
		// Turns the first page frame into a NAK, once through compareAndSet: its first byte is
		// replaced, its first six bytes are published as incoming data for AP, and context.next is
		// skipped, so the frame never reaches the access point.
		server.vertx.eventBus().addOutboundInterceptor(context -> {
			byte[] request = context.message().address().equals("access.point.outgoing")
					? ((JsonObject) context.message().body()).getBinary("FrameData") : new byte[1];
			if (request[0] == REQUEST_LIVE_OTAU_WRITE_FRAME && UpdateFrameType.getTypes(request[9]).contains(UpdateFrameType.FRAMETYPE_UPDATE)
					&& refused.compareAndSet(false, true)) {
				request[0] = (byte) RESPONSE_NAK;
				server.vertx.eventBus().publish("access.point.incoming", new JsonObject().put("AccessPointId", AP)
						.put("FrameData", Arrays.copyOf(request, 6)));
			} else {
				context.next();
			}
		});
		CompletableFuture<JsonObject> finished = handlerEnds("TASK_FINISHED", 1);
		assertEquals("STARTED", startUpdate(DEVICE));
		finished.get(10, TimeUnit.SECONDS);
		// Waits past the 500 ms timeout, so any leftover timer would have fired and raised the
		// counts below.
		Thread.sleep(600);
		// the page once, its last frame again after the NAK, and nothing after the end
		assertEquals(4, written.get(UpdateFrameType.FRAMETYPE_UPDATE_PART).get());
		// Both page frames are counted, the NAKed one too, because the counting interceptor added
		// in start runs first and passes the frame on.
		assertEquals(2, written.get(UpdateFrameType.FRAMETYPE_UPDATE).get());
	}

	@Test
	public void divergentDeviceTypeGetsTheImageOfItsVirtualManufacturer() throws Exception {
		File types = server.folder.newFile("divergent.json");
		// Maps manufacturer code 1 with device type 1 to virtual manufacturer 240, that is 0xF0;
		// the asserted size picks out the 00F00001 image.
		Files.write(types.toPath(), ("{\"divergentDeviceTypes\": [{\"manufacturerCode\": 1, \"deviceTypeId\": 1, \"companyPrefix\": 4047976,"
				+ " \"oemPrefix\": \"FF\", \"virtualManufacturerCode\": 240}]}").getBytes());
		start("FirmwareUpdate.BG.OTAU.divergent.device.type.definition.file=" + types.getPath().replace('\\', '/') + "\n",
				new Object[] { "00010001_010600.bin", 100, "00F00001_010600.bin", 200 });
		include(DEVICE, "00010001");
		CompletableFuture<JsonObject> init = server.sent("access.point.outgoing", body -> body.getBinary("FrameData")[0] == REQUEST_LIVE_OTAU_WRITE_FRAME
				&& UpdateFrameType.getTypes(body.getBinary("FrameData")[9]).contains(UpdateFrameType.FRAMETYPE_UPDATE_INIT), 1);
		assertEquals("STARTED", startUpdate(DEVICE));
		// the image size in the init frame
		assertEquals(200, ByteBuffer.wrap(init.get(10, TimeUnit.SECONDS).getBinary("FrameData")).getInt(22));
	}
}
