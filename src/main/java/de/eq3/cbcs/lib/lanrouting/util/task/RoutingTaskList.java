package de.eq3.cbcs.lib.lanrouting.util.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class holds a queue of {@link IRoutingTask}. Each task is bound to a transaction ID and represents all kinds of task a routing unit needs to work on.
 * The pure scheduling is done by the handling unit. This class only represents the data structure with some helper methods.
 *
 */
public class RoutingTaskList {

	/**
	 * This transaction ID is never assigned to a task.
	 */
	private static final int UNKNOWN_TRANSACTION_ID = -1;

	// incremented before each new transaction ID is assigned.
	private int transactionIdCounter = 1;

	// counts the attempts of the current task.
	private int retryCounter = 0;	

	private final String accessPointId;

	private final ConcurrentHashMap<Integer, IRoutingTask> transactionIdTaskMap;

	// true by default to be able to add tasks
	private boolean idle = true;

	/**
	 * 0 until getNextTask picks a task. IDs start at 1 or above, so getCurrentTask returns null
	 * before then.
	 */
	private int currentTransactionID;

	public RoutingTaskList(String accessPointId) {
		this.accessPointId = accessPointId;

		transactionIdTaskMap = new ConcurrentHashMap<Integer, IRoutingTask>();
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	public int getTransactionIdCounter() {
		return transactionIdCounter-1;
	}

	public int getCurrentTransactionID() {
		return currentTransactionID;
	}

	public IRoutingTask getCurrentTask() {
		return transactionIdTaskMap.get(currentTransactionID);
	}

	public IRoutingTask getNextTask() {
		// Picks the lowest ID that is not a SEND_ROUTE_MANAGEMENT_FRAME, and falls back to the
		// lowest management ID. E.g. IDs 2 (management) and 3 (routed) pick 3.
		if(transactionIdTaskMap.size() > 0) {
			int nextTransactionId = UNKNOWN_TRANSACTION_ID;

			// Keys are copied and sorted because ConcurrentHashMap does not iterate in key order.
			List<Integer> transactionIds = new ArrayList<Integer>(transactionIdTaskMap.keySet());
			Collections.sort(transactionIds);

			for(int i=0; i<transactionIds.size();i++) {
				Integer transactionId = transactionIds.get(i);

				IRoutingTask task = transactionIdTaskMap.get(transactionId);

				if(task.getRoutingTaskType() != RoutingTaskType.SEND_ROUTE_MANAGEMENT_FRAME) {
					// new task found which is no management task

					nextTransactionId = transactionId;
					break;
				}

				// still just management frames

				if(nextTransactionId == UNKNOWN_TRANSACTION_ID) {
					// remember the first management task as fallback

					nextTransactionId = transactionId;
				}
			}

			// reset retry counter
			retryCounter = 0;

			// set next task to be returned
			currentTransactionID = nextTransactionId;
			
			// The task stays in the map until finishTransaction, so calling this again without
			// finishing returns the same task.
			return transactionIdTaskMap.get(currentTransactionID);
		} else {
			// no further tasks available
			
			idle = true;
			
			// idle is only set once the map is empty, which makes the next addTransaction return
			// true.
			return null;
		}
	}

	public boolean addTransaction(IRoutingTask routingTask) {
		transactionIdCounter++;

		// Past Integer.MAX_VALUE the counter wraps to a negative value, so IDs restart at 1 and
		// never reach UNKNOWN_TRANSACTION_ID.
		if(transactionIdCounter < 0) {
			// restart counter
			transactionIdCounter = 1;
		}

		transactionIdTaskMap.put(transactionIdCounter, routingTask);

		// check also for "idle" to be able to trigger the next task for processing
		if(idle) {
			// remove idle mark, so other invokation of this method will not call for next
			// processing.
			idle = false;

			// signal the caller to start processing now
			return true;
		}

		// A task is already in progress, so the new one only waits in the map.
		return false;
	}

	public void finishTransaction() {
		// Does nothing if the current ID was already removed or was never picked.
		if(transactionIdTaskMap.containsKey(currentTransactionID)) {
			transactionIdTaskMap.remove(currentTransactionID);

			// reset retry counter
			retryCounter = 0;
		}
	}

	public boolean isIdle() {
		return idle;
	}

	/**
	 * This method exists to check if a retry may be allowed for the current transaction ID.
	 * 
	 * @param busy if true more attempts are allowed.  
	 * 
	 * @return true if the current transaction ID can be retried for another try. 
	 */
	public boolean isRetryAllowed(boolean busy) {
		// Every call counts as an attempt. Busy allows calls 1 to 3, otherwise only call 1; e.g.
		// not busy, the second call returns false.
		retryCounter++;

		if(busy) {
			return retryCounter < 4;
		} else {
			return retryCounter < 2;
		}
	}

	public int getRetryCounter() {
		return retryCounter;
	}
}
