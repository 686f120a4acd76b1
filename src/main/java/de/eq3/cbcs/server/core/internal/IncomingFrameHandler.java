package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.devicedescription.channelspecification.StateParameterIdentifier;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.server.core.devicemanagement.CyclicListenerPeriodicTimerHandler;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.framehandling.CompressedICMPHandler;
import de.eq3.cbcs.server.core.framehandling.HMIPApplicationFrameDuplicationChecker;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceRawApplicationFrameNotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.Arrays;
import java.util.Collections;

/**
 * The HmIP frames access points received ("rf.in.hmip", IncomingFrameDTO). A compressed ICMP frame goes to the
 * CompressedICMPHandler. Any other frame counts only for a device of that access point, found by its address (the IP
 * source of a routed frame, else the MAC source): the time it was heard of goes to
 * "devicemanagement.hmip.devices.last.received". An application frame that repeats one of the device's recent frames
 * is dropped (HMIPApplicationFrameDuplicationChecker). An answer (HMIP_APP_ANSWER, or a status frame with piggyback
 * ACK) with the destination and application sequence number of the current SendFrameCommand finishes that task; an
 * HMIP_APP_ANSWER whose first payload byte is not 0 refuses it, which ends the transaction with RESPONSE_NAK.
 * <p>
 * To the backends: a status frame gives RECEIVED_STATUS_DATA of channel 0 with RSSI_DEVICE, the RSSI the access point
 * received it with (reading the channel values of the status data needs channel specifications, which this program
 * has not); a REPORT_TEST_RESULT service frame gives REPORT_DEVICE_TEST_RESULT with the service data.
 */
public class IncomingFrameHandler extends AbstractVerticle {
	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(IncomingFrameHandler.class);

	private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
	private LocalMap<String, Long> lastReceived;

	@Override
	public void start() {
		accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		lastReceived = vertx.sharedData().getLocalMap(CyclicListenerPeriodicTimerHandler.SHARED_MAP_LAST_RECEIVED);
		vertx.eventBus().<JsonObject>consumer("rf.in.hmip", message -> {
			IncomingFrameDTO incoming = new IncomingFrameDTO();
			incoming.init(message.body());
			ShareableHMIPAccessPoint accessPoint = accessPointMap.get(incoming.getAccessPointId());
			// Frames of an access point not in the shared map are dropped before parsing, without
			// a log line.
			if (accessPoint == null) {
				return;
			}
			// A frame that fails to parse or to be handled is only logged in hex. The consumer
			// keeps running for the next frames.
			try {
				handle(accessPoint, HomeMaticIPFrameFactory.parseFrameData(incoming.getFrameData()), incoming);
			} catch (Exception e) {
				logger.warn("AP {}: frame {} not read: {}", accessPoint.getID(), ByteArrayUtils.getHexString(incoming.getFrameData()), e.getMessage());
			}
		});
	}

	private void handle(ShareableHMIPAccessPoint accessPoint, IHomeMaticIPFrame frame, IncomingFrameDTO incoming) throws Exception {
		// Compressed ICMP frames skip the device lookup, so they do not count as the device being
		// heard of.
		if (frame instanceof ICMPFrame) {
			CompressedICMPHandler.handleCompressedICMPFrame(accessPoint, (ICMPFrame) frame, vertx, true, false);
			return;
		}
		MacHeader header = frame.getHeader();
		// The IP source is used when the frame has one, else the MAC source.
		byte[] source = header.getIpSource() != null ? header.getIpSource() : header.getSource();
		// Devices are looked up by the hex string of the address.
		IDevice device = accessPoint.getDevice(ByteArrayUtils.getHexString(source));
		if (device == null) {
			logger.debug("AP {}: frame of unknown device {} dropped: {}", accessPoint.getID(), ByteArrayUtils.getHexString(source), frame);
			return;
		}
		// This is stored before the type and duplicate checks, so any frame of the device keeps
		// the cyclic watchdog quiet. It stores the receive time, not the time of handling.
		lastReceived.put(device.getID(), incoming.getTimestamp());
		if (!(frame instanceof ApplicationFrame)) {
			return;
		}
		// The cast relies on an application frame carrying an ApplicationHeader.
		ApplicationHeader applicationHeader = (ApplicationHeader) header;
		// Duplicates are dropped before the answer check, so a repeated answer cannot act on the
		// current task a second time.
		if (HMIPApplicationFrameDuplicationChecker.getInstance().isFrameDuplicated(device.getID(), applicationHeader, frame, incoming.getTimestamp())) {
			logger.debug("AP {}: duplicate frame of device {} dropped: {}", accessPoint.getID(), device.getID(), frame);
			return;
		}
		logger.debug("AP {}: frame of device {}: {}", accessPoint.getID(), device.getID(), frame);
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		Object task = transactionManager.getCurrentTask();
		// A status frame with piggyback ACK answers a request too.
		boolean answer = frame.getFrameType() == HomeMaticIPFrameType.HMIP_APP_ANSWER
				|| frame instanceof StatusFrame && ((StatusFrame) frame).isPiggybackAppACK();
		if (answer && task instanceof SendFrameCommand && ((SendFrameCommand) task).isAnwerFrameExpected()) {
			SendFrameCommand command = (SendFrameCommand) task;
			MacHeader request = command.getFrame().getHeader();
			// The answer must come from the request's destination and carry its application
			// sequence number. Otherwise the task stays open and the frame only goes on to the
			// notifications below.
			if (Arrays.equals(request.getDestination(), source) && request instanceof ApplicationHeader
					&& ((ApplicationHeader) request).getApplicationSequencenumber() == applicationHeader.getApplicationSequencenumber()) {
				byte[] payload = ((ApplicationFrame) frame).getPayload();
				// A status frame always acknowledges, and so does an answer with an empty payload.
				// For example, payload 00 05 acknowledges, while 01 refuses.
				boolean acknowledged = frame instanceof StatusFrame || payload.length == 0 || payload[0] == 0;
				command.setApplicationReceived(acknowledged);
				// The timer is cancelled for both outcomes.
				accessPoint.cancelTransactionTimer();
				if (!acknowledged) {
					TransactionWorker.endTransaction(vertx, accessPoint, BackendNotificationType.RESPONSE_NAK);
				} else if (transactionManager.taskFinishedSuccessfully()) {
					transactionManager.finishTransaction();
				}
				vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
			}
		}
		// The notification is sent whether or not the frame just answered a task.
		if (frame instanceof StatusFrame) {
			vertx.eventBus().publish("backend.notification.hmip", new DeviceChannelValuesNotificationDTO(accessPoint.getID(), device.getID(), 0,
					"event", -1, BackendNotificationType.RECEIVED_STATUS_DATA,
					Collections.singletonMap(StateParameterIdentifier.RSSI_DEVICE, incoming.getRssi())).toJson());
		} else if (frame instanceof ServiceFrame && ((ServiceFrame) frame).getServiceType() == ServiceType.REPORT_TEST_RESULT) {
			DeviceRawApplicationFrameNotificationDTO notification = new DeviceRawApplicationFrameNotificationDTO(accessPoint.getID(), device.getID(),
					BackendNotificationType.REPORT_DEVICE_TEST_RESULT);
			notification.setApplicationFramePayloadRaw(((ServiceFrame) frame).getServiceData());
			vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
		}
	}
}
