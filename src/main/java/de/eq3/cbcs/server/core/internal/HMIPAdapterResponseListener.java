package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.hmipcommand.SendFrameCommand;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse;
import de.eq3.cbcs.lib.hmiptrxcommadapter.HMIPTRXCommAdapterResponse.ResponseType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.IResponseListener;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

/**
 * Hands the coprocessor's answer to a task of a transaction to that access point's TransactionManager: only an answer
 * with the id of the current transaction counts. An ACK finishes the current task (and the transaction with its last
 * task); a sent frame whose device is to answer only notes the ACK, and is suspended now if that was requested while
 * it was being sent. A NAK retries the task, and after the last retry ends the transaction with RESPONSE_NAK. Then the
 * transaction worker (rf.out.hmip) goes on with the access point.
 */
public class HMIPAdapterResponseListener implements IResponseListener {
	private final Vertx vertx;
	private final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

	public HMIPAdapterResponseListener(Vertx vertx) {
		this.vertx = vertx;
		this.accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
	}

	@Override
	public void responseReceived(HMIPTRXCommAdapterResponse response) {
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(response.getAccessPointId());
		// Answers for an access point not in the shared map are ignored.
		if (accessPoint == null) {
			return;
		}
		TransactionManager transactionManager = accessPoint.getTransactionManager();
		Object task = transactionManager.getCurrentTask();
		// A late answer whose transaction id is no longer the current one is ignored, and the
		// worker is not woken for it.
		if (task == null || response.getTransactionId() != transactionManager.getCurrentTransactionID()) {
			return;
		}
		// Here the ACK only tells that the frame went out. The task stays open for the device's
		// answer, which IncomingFrameHandler handles, so the transaction timer keeps running.
		if (response.getResponsetype() == ResponseType.ACK && task instanceof SendFrameCommand
				&& ((SendFrameCommand) task).isAnwerFrameExpected()) {
			SendFrameCommand command = (SendFrameCommand) task;
			command.setCoproSendSuccessfull();
			// Without a requested suspend, or when suspendTransaction returns false, this returns
			// without waking the worker.
			if (!command.isSuspendRequested() || !transactionManager.suspendTransaction()) {
				return;
			}
		} else if (response.getResponsetype() == ResponseType.ACK) {
			// The answer came, so the timer must not fire for this task any more.
			accessPoint.cancelTransactionTimer();
			if (transactionManager.taskFinishedSuccessfully()) {
				transactionManager.finishTransaction();
			}
		} else {
			accessPoint.cancelTransactionTimer();
			// false means no retry is left.
			if (!transactionManager.retryTask(response.getTransactionId())) {
				TransactionWorker.endTransaction(vertx, accessPoint, BackendNotificationType.RESPONSE_NAK);
			}
		}
		// Every handled answer reaches this line except an ACK for a frame awaiting its answer
		// that was not suspended.
		vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
	}
}
