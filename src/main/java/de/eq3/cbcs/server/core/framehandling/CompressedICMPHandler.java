/*
 * Handles compressed ICMP frames that arrive at an access point, and acts only on a
 * destination-unreachable report. It reacts only when the access point's transaction manager is
 * busy with a SendFrameCommand whose frame destination matches the address the ICMP frame reports.
 * In that case it cancels the transaction's timer and either retries the task or reports the
 * device unreachable and closes the transaction with a TIMEOUT notification. It then restarts the
 * sending worker if the manager still has work.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;

import java.util.Arrays;

/**
 * Special handler for compressed ICMP frames (ICMP without app layer)
 */
public class CompressedICMPHandler {
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(CompressedICMPHandler.class);

	public CompressedICMPHandler() {
	}

	/**
	 * Dispatches on the ICMP header's frame type; every type other than DESTINATION_UNREACHABLE is
	 * dropped without effect. The two flags are passed through unchanged to
	 * VertxNotificationUtil.handleDeviceUnreach.
	 */
	public static void handleCompressedICMPFrame(ShareableHMIPAccessPoint accessPoint, ICMPFrame frame, Vertx vertx,
			boolean notifyChannelStatusAtomic, boolean notifyChannelStatusTransaction) {
		switch (frame.getHeader().getFrameType()) {
		case DESTINATION_UNREACHABLE:
			handleDestinationUnreachable(accessPoint, frame, vertx, notifyChannelStatusAtomic, notifyChannelStatusTransaction);
			break;
		default:
			// do nothing
			break;
		}
	}

	private static void handleDestinationUnreachable(ShareableHMIPAccessPoint accessPoint, ICMPFrame frame, Vertx vertx,
			boolean notifyChannelStatusAtomic, boolean notifyChannelStatusTransaction) {
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		Object lastTask = transactionManager.getCurrentTask();
		// only check if the current task is a SendFrameCommand
		if (lastTask instanceof SendFrameCommand) {
			SendFrameCommand command = (SendFrameCommand) lastTask;
			// The ICMP frame's IP source is the address that could not be reached. When it differs
			// byte for byte from the destination of the frame being sent, the report belongs to
			// another transmission and nothing happens.
			byte[] unreachableAddress = frame.getHeader().getIpSource();
			byte[] taskDestinationAddress = command.getFrame().getHeader().getDestination();
			if (Arrays.equals(unreachableAddress, taskDestinationAddress)) {
				// cancel the current timer
				vertx.cancelTimer(transactionManager.getTimerID());
				// When retryTask returns true the transaction stays open and only a debug line is
				// logged; otherwise the transaction is ended below.
				if (transactionManager.retryTask(transactionManager.getCurrentTransactionID())) {
					if (logger.isDebugEnabled()) {
						logger.debug("AP {}: Retrying routed frame because of ICMP destination unreachable",
								accessPoint.getID());
					}
				} else {
					VertxNotificationUtil.handleDeviceUnreach(accessPoint, transactionManager, vertx,
							notifyChannelStatusAtomic,notifyChannelStatusTransaction);

					// The caller ID is read before finishTransaction, which returns the request
					// ID. Both go into a TIMEOUT notification that publish delivers to every
					// consumer of backend.notification.hmip.
					String callerID = transactionManager.getCurrentTransactionCallerID();
					int requestID = transactionManager.finishTransaction();
					AccessPointNotificationDTO notification = new AccessPointNotificationDTO(accessPoint.getID(),
							callerID, requestID, BackendNotificationType.TIMEOUT);
					vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
				}

				// start working again
				if (!transactionManager.isIdle()) {
					// Runs after either branch: when work remains, a StartWorkerDTO is sent
					// point-to-point to rf.out.hmip so that the retried or next task gets
					// processed.
					vertx.eventBus().send("rf.out.hmip",
							new StartWorkerDTO(accessPoint.getID()).toJson());
				}

			}

		}
	}
}
