package de.eq3.cbcs.server.core.internal;

import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_GET_CARRIER_SENSE;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_GET_DUTY_CYCLE;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.REQUEST_INCLUSION_ACCEPT;

import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.hmipcommand.SendEventbusNotificationCommand;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.hmipcommand.SendInclusionAcceptCommand;
import de.eq3.cbcs.lib.communicationadapter.BurstMode;
import de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.function.Consumer;

/**
 * The transaction worker ("rf.out.hmip", one for the program): for the access point of a {@link StartWorkerDTO} it
 * takes the next tasks of its TransactionManager and carries them out by their CommandTypes. An event bus
 * notification and an object model command are done at once and the worker goes on; a frame or a coprocessor query
 * goes to the access point's adapter with the current transaction id, under a timer of the task's timeout, and the
 * worker waits: the answer (HMIPAdapterResponseListener for the coprocessor, IncomingFrameHandler for a device's
 * answer) cancels the timer, finishes the task and starts the worker again. On timeout the task is retried
 * (retryTask), after the last retry the transaction ends with TIMEOUT. A task it cannot carry out ends its
 * transaction with RESPONSE_NAK. A further coprocessor request is one more case that sends its request code.
 */
public class TransactionWorker extends AbstractVerticle {
	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionWorker.class);

	private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
	private LocalMap<String, HomeMaticIPTRXRemoteCommAdapter> adapterMap;

	@Override
	public void start() {
		accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		adapterMap = vertx.sharedData().getLocalMap("localserver.hmip.trx.comm.adapter");
		// The body is a StartWorkerDTO. A start for an access point that is not in the map is
		// dropped without an answer.
		vertx.eventBus().<JsonObject>consumer("rf.out.hmip", message -> {
			StartWorkerDTO start = new StartWorkerDTO();
			start.init(message.body());
			ShareableHMIPAccessPoint accessPoint = accessPointMap.get(start.getAccessPointId());
			if (accessPoint != null) {
				work(accessPoint);
			}
		});
	}

	/**
	 * Carries out tasks until the manager has none left or a task has to wait for an answer. The
	 * answer handler or the timeout then calls this method again.
	 */
	private void work(ShareableHMIPAccessPoint accessPoint) {
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		Object task;
		while ((task = transactionManager.getNextTask()) != null) {
			ICommand command = (ICommand) task;
			int transactionId = transactionManager.getCurrentTransactionID();
			logger.debug("AP {}: transaction {} carries out {}", accessPoint.getID(), transactionId, command);
			switch (command.getCommunicationAdapterCommandType()) {
			case SEND_EVENTBUS_NOTIFICATION:
				SendEventbusNotificationCommand notification = (SendEventbusNotificationCommand) command;
				vertx.eventBus().publish(notification.getEventbusTopic(), new JsonObject(notification.getCommandData()));
				break;
			case OBJECT_MODEL_COMMAND:
				if (!((AbstractObjectModelCommand) command).executeCommand()) {
					endTransaction(vertx, accessPoint, BackendNotificationType.RESPONSE_NAK);
					// The transaction has already ended here, so the finished check below must not
					// run; the next task may belong to the next transaction.
					continue;
				}
				break;
			case HM_SEND_PROTOCOL_FRAME:
				SendFrameCommand frame = (SendFrameCommand) command;
				frame.resetCommand();
				send(accessPoint, command, adapter -> adapter.sendProtocolFrame(frame.getData(), burstMode(frame), accessPoint.getID(), transactionId));
				// The worker must not take another task while this one waits. The answer or the
				// timer restarts the loop.
				return;
			case HM_ACESSPOINT_COPROCESSOR_GET_DUTY_CYCLE:
				send(accessPoint, command, adapter -> adapter.sendRequest(accessPoint.getID(), REQUEST_GET_DUTY_CYCLE, transactionId, new byte[0]));
				return;
			case HM_ACESSPOINT_COPROCESSOR_GET_CARRIER_SENSE:
				send(accessPoint, command, adapter -> adapter.sendRequest(accessPoint.getID(), REQUEST_GET_CARRIER_SENSE, transactionId, new byte[0]));
				return;
			case HM_SEND_INCLUSION_ACCEPT_WITH_LOCAL_KEY:
				byte[] accept = ((SendInclusionAcceptCommand) command).getData();
				send(accessPoint, command, adapter -> adapter.sendRequest(accessPoint.getID(), REQUEST_INCLUSION_ACCEPT, transactionId, accept));
				return;
			default:
				logger.warn("AP {}: {} cannot be carried out", accessPoint.getID(), command);
				endTransaction(vertx, accessPoint, BackendNotificationType.RESPONSE_NAK);
				continue;
			}
			// A task done at once can complete its transaction. The transaction is then finished
			// without the notification that endTransaction publishes.
			if (transactionManager.taskFinishedSuccessfully()) {
				transactionManager.finishTransaction();
			}
		}
	}

	/** Arms the task's timer, then hands the task to the access point's adapter. */
	private void send(ShareableHMIPAccessPoint accessPoint, ICommand command, Consumer<HomeMaticIPTRXRemoteCommAdapter> request) {
		// The timer is armed before the request, so an immediate answer already finds a timer id
		// to cancel. Without an adapter the timer still runs, so the task is retried and in the
		// end times out.
		accessPoint.getTransactionManager().setTimerID(vertx.setTimer(command.getTimeoutInMilliseconds(), id -> timeout(accessPoint, command, id)));
		HomeMaticIPTRXRemoteCommAdapter adapter = adapterMap.get(accessPoint.getID());
		if (adapter == null) {
			logger.warn("AP {}: no adapter, {} not sent", accessPoint.getID(), command);
		} else {
			request.accept(adapter);
		}
	}

	private void timeout(ShareableHMIPAccessPoint accessPoint, ICommand command, long timerId) {
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		// A timer whose id is no longer the manager's, or whose task is no longer current, fired
		// after an answer or a later task; it is ignored.
		if (transactionManager.getTimerID() != timerId || transactionManager.getCurrentTask() != command) {
			return;
		}
		if (transactionManager.retryTask(transactionManager.getCurrentTransactionID())) {
			logger.debug("AP {}: {} timed out, retrying", accessPoint.getID(), command);
		} else {
			logger.info("AP {}: {} timed out", accessPoint.getID(), command);
			endTransaction(vertx, accessPoint, BackendNotificationType.TIMEOUT);
		}
		// Runs the retried task again, or after TIMEOUT the next transaction.
		work(accessPoint);
	}

	/**
	 * Both single burst modes, with or without cyclic, become SingleBurst and both triple modes
	 * become TrippleBurst; every other mode gets NoBurst.
	 */
	private static BurstMode burstMode(SendFrameCommand command) {
		switch (command.getSentMode()) {
		case SINGLE_BURST_LISTENER:
		case CYCLIC_AND_SINGLE_BURST_LISTENER:
			return BurstMode.SingleBurst;
		case TRIPLE_BURST_LISTENER:
		case CYCLIC_AND_TRIPLE_BURST_LISTENER:
			return BurstMode.TrippleBurst;
		default:
			return BurstMode.NoBurst;
		}
	}

	/** Ends the current transaction of the access point and tells its caller with a notification of the type. */
	public static void endTransaction(Vertx vertx, ShareableHMIPAccessPoint accessPoint, BackendNotificationType type) {
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		// The caller id is read first because finishTransaction ends the current transaction.
		String callerId = transactionManager.getCurrentTransactionCallerID();
		int requestId = transactionManager.finishTransaction();
		vertx.eventBus().publish("backend.notification.hmip", new AccessPointNotificationDTO(accessPoint.getID(), callerId, requestId, type).toJson());
	}
}
