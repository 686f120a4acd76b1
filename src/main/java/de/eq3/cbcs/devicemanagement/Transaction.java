package de.eq3.cbcs.devicemanagement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A unit of work for an access point: an ordered list of tasks (commands) done one after the other by the
 * {@link TransactionManager}, on behalf of a caller and its request, concerning some devices.
 * Transaction ids are unique, greater than 0 and ascending in the order of creation.
 */
public class Transaction {

    /** how often a transaction may be suspended for urgent ones */
    public static final int MAX_TRANSACTION_SUSPEND_COUNT = 3;

    /**
     * Static, so ids are unique across all transactions of the process; starting at 1 keeps them
     * above 0.
     */
    private static final AtomicInteger NEXT_TRANSACTION_ID = new AtomicInteger(1);

    private final int transactionID;
    private final String callerID;
    private final int requestID;
    private final TransactionPriority priority;
    private final List<IDevice> devices;
    private final List<Object> transactionTaskList;
    /**
     * -1 means no task has started yet; getNextTransactionTask moves the index to 0 first.
     */
    private int currentTaskIndex = -1;
    private TransactionState state = TransactionState.NEW;
    private int retryCount = 0;
    private int transactionSuspendCount = 0;

    public Transaction(String callerID, int requestID, TransactionPriority priority, List<IDevice> devices,
            List<Object> transactionTaskList) {
        this.transactionID = NEXT_TRANSACTION_ID.getAndIncrement();
        this.callerID = callerID;
        this.requestID = requestID;
        this.priority = priority;
        // A null device list becomes an empty one, so getDevices never returns null; the task list
        // must not be null.
        this.devices = devices != null ? devices : new ArrayList<IDevice>();
        this.transactionTaskList = transactionTaskList;
    }

    public int getTransactionID() {
        return transactionID;
    }

    public String getCallerID() {
        return callerID;
    }

    public int getRequestID() {
        return requestID;
    }

    public TransactionPriority getPriority() {
        return priority;
    }

    public List<IDevice> getDevices() {
        return devices;
    }

    public List<Object> getTransactionTaskList() {
        return transactionTaskList;
    }

    public TransactionState getState() {
        return state;
    }

    public void setState(TransactionState state) {
        this.state = state;
    }

    /** the task being done, null before the first and after the last */
    public Object getCurrentTransactionTask() {
        if (currentTaskIndex >= 0 && currentTaskIndex < transactionTaskList.size()) {
            return transactionTaskList.get(currentTaskIndex);
        }
        return null;
    }

    /** moves on to the next task and returns it (null when there is none); the transaction is running then */
    public Object getNextTransactionTask() {
        // Stops one past the last task, so repeated calls keep returning null instead of running
        // further.
        if (currentTaskIndex < transactionTaskList.size()) {
            currentTaskIndex++;
        }
        // Set to RUNNING even when no task is left and null is returned.
        state = TransactionState.RUNNING;
        return getCurrentTransactionTask();
    }

    public boolean isCurrentTaskTheLast() {
        // Also true for an empty task list before any task (-1 >= -1) and after the last task.
        return currentTaskIndex >= transactionTaskList.size() - 1;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void incRetryCount() {
        retryCount++;
    }

    public void resetRetryCount() {
        retryCount = 0;
    }

    public void incTransactionSuspendCount() {
        transactionSuspendCount++;
    }

    public boolean isMaxTransactionSuspendCount() {
        // True from the third suspension on (count 3 >= 3).
        return transactionSuspendCount >= MAX_TRANSACTION_SUSPEND_COUNT;
    }

    @Override
    public String toString() {
        // The task position is 1-based, so before the first task it shows 0/n.
        return "Transaction [id=" + transactionID + ", callerID=" + callerID + ", requestID=" + requestID + ", priority="
                + priority + ", state=" + state + ", task " + (currentTaskIndex + 1) + "/" + transactionTaskList.size()
                + ": " + getCurrentTransactionTask() + "]";
    }
}
