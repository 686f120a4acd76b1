/*
 * Drives the transaction path end to end: the test server runs the BackendCommandHandler,
 * TransactionWorker and IncomingFrameHandler, an AccessPointStandIn connects as the access point,
 * and each test reads the shared ShareableHMIPAccessPoint to queue work or check its state.
 * Transactions go straight into that access point's transaction manager. Results are watched as
 * event bus messages, either requests on the access point's outgoing address or backend
 * notifications. Each awaited message is registered as a future before the action that triggers
 * it, so a quick answer is not missed.
 */
package de.eq3.cbcs.server.core.internal;

import static de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer.AP;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_GET_DUTY_CYCLE;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_SEND_FRAME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDutyCycleCommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.lib.remotecommadapter.AccessPointTestServer;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ServiceType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrameType;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicemanagement.CyclicListenerPeriodicTimerHandler;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.devicemanagement.TransactionTaskFactory;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointCarrierSenseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDutyCycleNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceRawApplicationFrameNotificationDTO;
import de.eq3.stubs.accesspoint.AccessPointStandIn;

import io.vertx.core.json.JsonObject;

import org.junit.Rule;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Coprocessor queries, the transaction worker and received frames, through the real verticles and the access point stand-in. */
public class CoprocessorTransactionTest {

	/**
	 * Three-byte radio addresses: CENTRAL sends the level frames and receives the device's frames,
	 * DEVICE is the device's address, and ROUTER is the source of the ICMP frame.
	 */
	private static final byte[] CENTRAL = { 0x00, 0x00, 0x01 };
	private static final byte[] ROUTER = { 0x44, 0x55, 0x66 };
	private static final byte[] DEVICE = { 0x11, 0x22, 0x33 };
	private static final String DEVICE_ID = "3014F711A0000000000000D1";

	/**
	 * JUnit rule around each test; its vertx, connect, sent and notified members do the set-up and
	 * the waiting.
	 */
	@Rule
	public AccessPointTestServer server = new AccessPointTestServer();

	private AccessPointStandIn standIn;
	private ShareableHMIPAccessPoint accessPoint;

	/**
	 * Must run first in each test: the settings are appended after KeyServer.Mode=LOCAL, and the
	 * access point is read from the local map under AP only after connecting, so standIn and
	 * accessPoint are set for the rest of the test.
	 */
	private void start(String settings) throws Exception {
		server.start("KeyServer.Mode=LOCAL\n" + settings, new BackendCommandHandler(), new TransactionWorker(), new IncomingFrameHandler());
		standIn = server.connect(AP);
		accessPoint = server.vertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(AP);
	}

	@Test
	public void dutyCycleAndCarrierSenseArePolledAndReported() throws Exception {
		start("Adapter.DutyCyclePeriod=500\n"); // below a second: as 1000
		// 20.5 and 7 are exact in binary floating point, so the == checks here and the zero deltas
		// below hold as long as the values pass through unchanged.
		CompletableFuture<JsonObject> dutyCycle = notified(BackendNotificationType.DUTY_CYCLE_EVENT, body -> {
			AccessPointDutyCycleNotificationDTO notification = new AccessPointDutyCycleNotificationDTO();
			notification.init(body);
			return notification.getDutyCycle() == 20.5f;
		}, 1);
		CompletableFuture<JsonObject> carrierSense = notified(BackendNotificationType.CARRIER_SENSE_EVENT, body -> {
			AccessPointCarrierSenseNotificationDTO notification = new AccessPointCarrierSenseNotificationDTO();
			notification.init(body);
			return notification.getCarrierSense() == 7f;
		}, 1);
		standIn.command("dutycycle 20.5");
		standIn.command("carriersense 7");
		dutyCycle.get(10, TimeUnit.SECONDS);
		carrierSense.get(10, TimeUnit.SECONDS);
		// The shared access point object must hold the same values the notifications carried.
		assertEquals(20.5f, accessPoint.getDutyCycle(), 0);
		assertEquals(7f, accessPoint.getCarrierSense(), 0);

		// an adapter's carrier sense listener publishes the value it gets
		CompletableFuture<JsonObject> published = notified(BackendNotificationType.CARRIER_SENSE_EVENT, body -> {
			AccessPointCarrierSenseNotificationDTO notification = new AccessPointCarrierSenseNotificationDTO();
			notification.init(body);
			return notification.getCarrierSense() == 9f;
		}, 1);
		// The listener is built directly on the server's vertx and called with 9, a value the
		// access point never reported, so a matching notification can only come from this call.
		new HMIPAdapterCarrierSenseEventListener(server.vertx, AP).carrierSenseEvent(AP, 9f, true);
		published.get(10, TimeUnit.SECONDS);
	}

	@Test
	public void framesAreRetriedTimedOutSuspendedAndRefusedDuringALiveUpdate() throws Exception {
		start("");
		// acknowledged by the coprocessor: done, the next transaction follows
		CompletableFuture<JsonObject> done = server.sent("test.done", body -> true, 1);
		queue(transaction(1, TransactionPriority.NORMAL, new SendFrameCommand(level((byte) 1), ListenerMode.PERMANENT_LISTENER, false)));
		queue(TransactionTaskFactory.createSendEventbusNotificationTransaction(accessPoint, "test", "test.done", new JsonObject()));
		done.get(10, TimeUnit.SECONDS);

		// unanswered: sent once and retried four times, then TIMEOUT
		standIn.command("mute");
		// With transaction ID -1 any SEND_FRAME request counts: a fifth must be seen and no sixth,
		// for one send plus four retries.
		CompletableFuture<JsonObject> fifth = sentFrames(-1, 5);
		CompletableFuture<JsonObject> sixth = sentFrames(-1, 6);
		CompletableFuture<JsonObject> timeout = server.notified(BackendNotificationType.TIMEOUT, AP);
		// The timeout is cut to 200 ms in an anonymous subclass, so all five tries end well inside
		// the ten-second wait.
		queue(transaction(2, TransactionPriority.NORMAL, new SendFrameCommand(level((byte) 2), ListenerMode.PERMANENT_LISTENER, false) {
			@Override
			public long getTimeoutInMilliseconds() {
				return 200;
			}
		}));
		// The TIMEOUT notification must carry request ID 2, and by then the fifth send must
		// already have happened while a sixth has not.
		assertEquals(2, dto(timeout.get(10, TimeUnit.SECONDS)).getRequestId());
		assertTrue(fifth.isDone());
		assertFalse(sixth.isDone());

		// sent and waiting for the device's answer: an urgent transaction suspends it, then it is sent again
		standIn.command("mute");
		// Kept in a variable so that its coprocessor send flag can be polled below.
		SendFrameCommand waiting = new SendFrameCommand(level((byte) 3), ListenerMode.PERMANENT_LISTENER);
		Transaction normal = transaction(3, TransactionPriority.NORMAL, waiting);
		// The first byte of the outgoing data is the request type, so this matches the duty cycle
		// query of transaction 4.
		CompletableFuture<JsonObject> query = server.sent("access.point.outgoing", body -> body.getBinary("FrameData")[0] == REQUEST_GET_DUTY_CYCLE, 1);
		// The second SEND_FRAME filtered by the ID that getTransactionID returns for transaction
		// 3, that is, its resend.
		CompletableFuture<JsonObject> sentAgain = sentFrames(normal.getTransactionID(), 2);
		queue(normal);
		// Polls in 10 ms steps until the coprocessor has accepted the frame, failing after ten
		// seconds, so the urgent transaction arrives while transaction 3 is already sent and
		// waiting.
		for (long end = System.currentTimeMillis() + 10000; !waiting.isCoproSendSucessfull();) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		// addTransaction must ask for a worker start here, which queue reports as true.
		assertTrue(queue(transaction(4, TransactionPriority.AS_SOON_AS_POSSIBLE, new AccessPointCoprocessorGetDutyCycleCommand())));
		query.get(10, TimeUnit.SECONDS);
		sentAgain.get(10, TimeUnit.SECONDS);

		// during a live update a backend's query is refused
		accessPoint.getTransactionManager().setLiveUpdateInProgress(true);
		CompletableFuture<JsonObject> refused = server.notified(BackendNotificationType.RESPONSE_NAK, AP);
		// A backend command for AP with request ID 5; the RESPONSE_NAK must echo that ID.
		server.vertx.eventBus().send("backend.command.hmip", new AccessPointCommandDTO(AP, "gui", 5, BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE).toJson());
		assertEquals(5, dto(refused.get(10, TimeUnit.SECONDS)).getRequestId());
	}

	@Test
	public void receivedFramesAreReportedOnceAndAnswerOrRetryTheCurrentFrame() throws Exception {
		start("");
		// The device is added with its ID and its hex address, so frames from DEVICE can be
		// reported under DEVICE_ID.
		accessPoint.addDevice(new ShareableHMIPDevice(DEVICE_ID, null, ByteArrayUtils.getHexString(DEVICE), null));

		// a status frame reports the RSSI; sent twice, the second is a duplicate
		CompletableFuture<JsonObject> status = notified(BackendNotificationType.RECEIVED_STATUS_DATA, body -> true, 1);
		// A second matching RECEIVED_STATUS_DATA could only come from the repeated frame; both
		// copies carry sequence number 5.
		CompletableFuture<JsonObject> duplicate = notified(BackendNotificationType.RECEIVED_STATUS_DATA, body -> true, 2);
		CompletableFuture<JsonObject> report = server.notified(BackendNotificationType.REPORT_DEVICE_TEST_RESULT, AP);
		String statusFrame = hex(new StatusFrame(new ApplicationHeader(DEVICE, CENTRAL, HomeMaticIPFrameType.HMIP_APP_STATUS, false, (byte) 5), false,
				new byte[] { 1, (byte) 0xc8 }));
		standIn.command("frame " + statusFrame);
		standIn.command("frame " + statusFrame);
		// A service frame with the next sequence number, 6, carrying REPORT_TEST_RESULT with the
		// payload 12 34.
		standIn.command("frame " + hex(HomeMaticIPFrameFactory.createServiceFrame(DEVICE, CENTRAL, false, (byte) 6, ServiceType.REPORT_TEST_RESULT,
				new byte[] { 0x12, 0x34 })));
		DeviceRawApplicationFrameNotificationDTO testResult = new DeviceRawApplicationFrameNotificationDTO();
		testResult.init(report.get(10, TimeUnit.SECONDS));
		assertEquals("1234", ByteArrayUtils.getHexString(testResult.getApplicationFramePayloadRaw()));
		// Checked only after the later report has arrived, so both status copies were sent to the
		// access point before this.
		assertFalse(duplicate.isDone());
		DeviceChannelValuesNotificationDTO values = new DeviceChannelValuesNotificationDTO();
		values.init(status.get());
		assertEquals(DEVICE_ID, values.getDeviceId());
		assertEquals(-60, values.getValues().get("RSSI_DEVICE"));
		// Receiving the status frame also records the device in the map named by
		// CyclicListenerPeriodicTimerHandler.SHARED_MAP_LAST_RECEIVED.
		assertTrue(server.vertx.sharedData().getLocalMap(CyclicListenerPeriodicTimerHandler.SHARED_MAP_LAST_RECEIVED).keySet().contains(DEVICE_ID));

		// the current frame's destination is unreachable: sent again; the device's answer finishes it
		SendFrameCommand command = new SendFrameCommand(level((byte) 7), ListenerMode.PERMANENT_LISTENER);
		Transaction transaction = transaction(8, TransactionPriority.NORMAL, command);
		// The first and second SEND_FRAME for this transaction; the second is the resend that
		// follows the unreachable notice.
		CompletableFuture<JsonObject> sent = sentFrames(transaction.getTransactionID(), 1);
		CompletableFuture<JsonObject> sentAgain = sentFrames(transaction.getTransactionID(), 2);
		CompletableFuture<JsonObject> done = server.sent("test.done", body -> true, 1);
		queue(transaction);
		queue(TransactionTaskFactory.createSendEventbusNotificationTransaction(accessPoint, "test", "test.done", new JsonObject()));
		sent.get(10, TimeUnit.SECONDS);
		// ICMP destination unreachable from ROUTER to CENTRAL; the LAST_ROUTED extension with IP
		// source DEVICE names the device that the current frame was for.
		ICMPHeader unreachable = new ICMPHeader(ROUTER, CENTRAL, ICMPFrameType.DESTINATION_UNREACHABLE, (byte) 0);
		unreachable.setIpAddressExtensionControl(IPAddressExtensionControl.LAST_ROUTED);
		unreachable.setIpSource(DEVICE);
		standIn.command("frame " + hex(new ICMPFrame(unreachable)));
		sentAgain.get(10, TimeUnit.SECONDS);
		// The answer carries the same sequence number, 7, as the level frame; with payload 0 the
		// command must end with a successful application response.
		ApplicationFrame answer = new ApplicationFrame(new ApplicationHeader(DEVICE, CENTRAL, HomeMaticIPFrameType.HMIP_APP_ANSWER, false, (byte) 7));
		answer.setPayload(new byte[] { 0 });
		standIn.command("frame " + hex(answer));
		done.get(10, TimeUnit.SECONDS);
		assertTrue(command.isApplicationResponseSuccessfull());
	}

	/**
	 * Level command frame from CENTRAL to DEVICE; each test passes its own sequence number, so
	 * frames and answers stay apart.
	 */
	private static ApplicationFrame level(byte sequenceNumber) {
		return new ApplicationFrame(new ApplicationHeader(CENTRAL, DEVICE, HomeMaticIPFrameType.HMIP_APP_LEVEL_COMMAND, true, sequenceNumber));
	}

	private static Transaction transaction(int requestId, TransactionPriority priority, Object task) {
		// Wraps one task in a mutable list; the name "test" and the null argument are the same for
		// every test transaction.
		return new Transaction("test", requestId, priority, null, new ArrayList<>(Arrays.asList(task)));
	}

	/** Queues the transaction and starts the worker if the transaction manager asks for it. */
	private boolean queue(Transaction transaction) {
		boolean start = accessPoint.getTransactionManager().addTransaction(transaction);
		if (start) {
			// The StartWorkerDTO for AP on rf.out.hmip is the worker start the manager asked for.
			server.vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(AP).toJson());
		}
		return start;
	}

	/** The count-th frame sent to the access point's coprocessor for the transaction (any for -1). */
	private CompletableFuture<JsonObject> sentFrames(int transactionId, int count) {
		return server.sent("access.point.outgoing", body -> {
			// ByteBuffer reads big-endian: byte 0 is the request type and bytes 1 to 4 are the
			// transaction ID, which is read only when an ID is given.
			ByteBuffer request = ByteBuffer.wrap(body.getBinary("FrameData"));
			return request.get() == REQUEST_SEND_FRAME && (transactionId == -1 || request.getInt() == transactionId);
		}, count);
	}

	private CompletableFuture<JsonObject> notified(BackendNotificationType type, Predicate<JsonObject> matches, int count) {
		// Matches the count-th backend notification of the given type that also passes matches;
		// the body is parsed once for the type and again inside the predicate.
		return server.sent("backend.notification.hmip", body -> dto(body).getNotificationType() == type && matches.test(body), count);
	}

	private static AccessPointNotificationDTO dto(JsonObject body) {
		AccessPointNotificationDTO notification = new AccessPointNotificationDTO();
		notification.init(body);
		return notification;
	}

	private static String hex(IHomeMaticIPFrame frame) throws Exception {
		// Hex of the used part of the raw frame data, the form the frame command takes.
		return ByteArrayUtils.getHexString(ByteArrayUtils.getUsedData(frame.getRawFrameData()));
	}
}
