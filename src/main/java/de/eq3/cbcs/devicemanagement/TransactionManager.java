/*
 * Queues transactions by ID and hands out their tasks one transaction at a time. getNextTask keeps
 * returning tasks of the current transaction while it is stored. Only after finishTransaction has
 * removed it does getNextTask select another, starting from a suspended transaction if one is
 * recorded. Task results are reported through retryTask or taskFinishedSuccessfully.
 * addTransaction can let an AS_SOON_AS_POSSIBLE transaction preempt a suspendable running one,
 * which suspendTransaction then records as suspended. The idle flag and the selection share one
 * lock, and transactionManagerUtil must be set before a live update is flagged.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class TransactionManager {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(TransactionManager.class);

    /**
     * Entries stay until finishTransaction removes them, so the running transaction and any
     * suspended one are stored here as well.
     */
    private final ConcurrentHashMap<Integer, Transaction> transactions;
    /**
     * Keeps its value after that transaction is removed, which is how getNextTask notices that it
     * must select a new one.
     */
    private int currentTransactionID = 0;
    private long timerID;
    /**
     * Starts true; addTransaction clears it, and getNextTask sets it again when selection finds
     * nothing.
     */
    private boolean idle = true;
    /**
     * While true, addTransaction asks transactionManagerUtil about every new transaction before
     * storing it.
     */
    private boolean liveUpdateInProgress;
    private byte[] liveUpdateDeviceAddress;
    /**
     * 0 means no transaction is suspended; otherwise determineNextTransaction takes this ID as its
     * first candidate.
     */
    private int suspendedTransactionID = 0;
    /**
     * Set just before the util is asked to suspend the running task; suspendTransaction reads it
     * and resets it to 0 in both of its branches.
     */
    private int fastLaneTransactionID = 0;
    private ITransactionManagerUtil transactionManagerUtil = null;
    /**
     * Guards idle and transaction selection so that adding and selecting cannot interleave.
     */
    private final ReentrantLock lock = new ReentrantLock();

    public TransactionManager() {
        transactions = new ConcurrentHashMap<Integer, Transaction>();
    }

    public long getTimerID() {
        return timerID;
    }

    public void setTimerID(long timerID) {
        this.timerID = timerID;
    }

    public int getCurrentTransactionID() {
        return currentTransactionID;
    }

    public Transaction getCurrentTransaction() {
        return transactions.get(currentTransactionID);
    }

    public ITransactionManagerUtil getTransactionManagerUtil() {
        return transactionManagerUtil;
    }

    public void setTransactionManagerUtil(ITransactionManagerUtil transactionManagerUtil) {
        this.transactionManagerUtil = transactionManagerUtil;
    }

    public boolean isLiveUpdateInProgress() {
        return liveUpdateInProgress;
    }

    public void setLiveUpdateInProgress(boolean liveUpdateInProgress) {
        this.liveUpdateInProgress = liveUpdateInProgress;
    }

    public byte[] getLiveUpdateDeviceAddress() {
        return liveUpdateDeviceAddress;
    }

    public void setLiveUpdateDeviceAddress(byte[] liveUpdateDeviceAddress) {
        this.liveUpdateDeviceAddress = liveUpdateDeviceAddress;
    }

    /**
     * Returns true when the manager was idle, or when the running task was suspended in favour of
     * the new transaction. Returns false when the transaction was declined, which leaves it
     * unstored, or when it was simply queued behind a running transaction.
     */
    public boolean addTransaction(Transaction transaction) {

        if (liveUpdateInProgress && transactionManagerUtil.mustBeDeclinedDuringActiveLiveUpdate(transaction)) {
            transactionManagerUtil.notifyTransactionDeclinedDuringActiveLiveUpdate(transaction);
            return false;
        }

        // added and checked under the lock, so that getNextTask finds it or has set idle before
        boolean wasIdle;
        lock.lock();
        try {
            transactions.put(transaction.getTransactionID(), transaction);
            wasIdle = idle;
            idle = false;
        } finally {
            lock.unlock();
        }

        // automatically set idle on false if start a transaction after initialization
        if (wasIdle) {
            return true;
        } else { // check whether the running task has to be suspended for an urgent transaction
            // Only AS_SOON_AS_POSSIBLE transactions may preempt the running one, and only when a
            // util is set to judge and carry out the suspension.
            if (transaction.getPriority() == TransactionPriority.AS_SOON_AS_POSSIBLE && transactionManagerUtil != null) {
                // A held lock means another thread is inside a locked section, for example
                // getNextTask selecting; the suspend check is skipped and the new transaction just
                // stays queued.
                if (lock.isLocked()) {
                    logger.debug("Don't use suspend check for new transaction {} start next task is active", transaction.getTransactionID());
                    return false;
                }

                lock.lock();
                try {
                    Transaction currentTransaction = transactions.get(currentTransactionID);
                    if (currentTransaction != null) {
                        if (transactionManagerUtil.isTransactionTaskSuspendable(currentTransaction)) {
                            fastLaneTransactionID = transaction.getTransactionID();
                            if (transactionManagerUtil.suspendTransactionTask(currentTransaction)) {
                                return suspendTransaction();
                            }
                        }
                    }
                } finally {
                    lock.unlock();
                }

            }
        }

        return false;
    }

    /**
     * Makes the fast-lane transaction current and keeps the old ID as suspended, marks the old
     * transaction SUSPENDED and cancels its timer. If the fast-lane ID is not stored, the
     * fast-lane record is cleared and nothing else changes.
     */
    public boolean suspendTransaction() {
        Transaction currentTransaction = transactions.get(currentTransactionID);
        Transaction fastLaneTransaction = transactions.get(fastLaneTransactionID);

        if (fastLaneTransaction != null) {
            logger.debug("Suspend transaction {} task {}, start fast lane transaction {} task {}",
                    currentTransactionID, currentTransaction != null ? currentTransaction.getCurrentTransactionTask().toString() : "null",
                    fastLaneTransactionID, fastLaneTransaction != null ? fastLaneTransaction.getTransactionTaskList().get(0).toString() : "null");
            // determineNextTransaction resumes this transaction after the fast-lane one has been
            // finished.
            suspendedTransactionID = currentTransactionID;
            currentTransaction.setState(TransactionState.SUSPENDED);
            transactionManagerUtil.cancelTransactionTimer();
            currentTransactionID = fastLaneTransactionID;
            fastLaneTransactionID = 0;
            return true;
        } else {
            logger.debug("Don't suspend transaction {} task {}, could not start fast lane transaction {} is null", currentTransactionID,
                    currentTransaction != null ? currentTransaction.getCurrentTransactionTask().toString() : "null", fastLaneTransactionID);
            fastLaneTransactionID = 0;
            return false;
        }

    }

    /**
     * Only the current transaction can be retried, and RETRY_LAST_TASK makes getNextTask return
     * the same task again. A count of 4 after this increment still returns true; a count of 5
     * returns false.
     */
    public boolean retryTask(int transactionID) {
        if (transactionID == currentTransactionID && transactions.containsKey(currentTransactionID)) {
            Transaction currentTransaction = transactions.get(currentTransactionID);
            currentTransaction.setState(TransactionState.RETRY_LAST_TASK);
            currentTransaction.incRetryCount();
            return currentTransaction.getRetryCount() <= 4;
        }
        return false;
    }

    /**
     * Setting RUNNING clears RETRY_LAST_TASK, so the next getNextTask advances to the following
     * task; the result is the transaction's isCurrentTaskTheLast. An unknown current ID reports
     * true.
     */
    public boolean taskFinishedSuccessfully() {
        if (transactions.containsKey(currentTransactionID)) {
            Transaction currentTransaction = transactions.get(currentTransactionID);
            currentTransaction.setState(TransactionState.RUNNING);
            currentTransaction.resetRetryCount();
            return currentTransaction.isCurrentTaskTheLast();
        }
        // not expected
        return true;
    }

    /**
     * Same as the no-argument form but looks the transaction up by ID, so it also reaches a
     * transaction that is not current.
     */
    public boolean taskFinishedSuccessfully(int transactionId) {
        if (transactions.containsKey(transactionId)) {
            Transaction currentTransaction = transactions.get(transactionId);
            currentTransaction.setState(TransactionState.RUNNING);
            currentTransaction.resetRetryCount();
            return currentTransaction.isCurrentTaskTheLast();
        }
        // not expected
        return true;
    }

    public int getCurrentTransactionRequestID() {
        if (transactions.containsKey(currentTransactionID)) {
            Transaction currentTransaction = transactions.get(currentTransactionID);
            return currentTransaction.getRequestID();
        }
        return -1;
    }

    public int getTransactionRequestID(int transactionId) {
        if (transactions.containsKey(transactionId)) {
            Transaction currentTransaction = transactions.get(transactionId);
            return currentTransaction.getRequestID();
        }
        return -1;
    }

    public String getCurrentTransactionCallerID() {
        if (transactions.containsKey(currentTransactionID)) {
            Transaction currentTransaction = transactions.get(currentTransactionID);
            return currentTransaction.getCallerID();
        }
        return "";
    }

    public String getTransactionCallerID(int transactionId) {
        if (transactions.containsKey(transactionId)) {
            Transaction transaction = transactions.get(transactionId);
            return transaction.getCallerID();
        }
        return "";
    }

    /**
     * Leaves currentTransactionID unchanged, so the next getNextTask finds nothing under it and
     * selects another transaction; returns the removed request ID, or -1.
     */
    public int finishTransaction() {
        if (transactions.containsKey(currentTransactionID)) {
            Transaction currentTransaction = transactions.get(currentTransactionID);
            transactions.remove(currentTransactionID);
            return currentTransaction.getRequestID();
        }
        return -1;
    }

    /**
     * Also removes a queued or suspended transaction; removing the current one affects getNextTask
     * as the no-argument form does.
     */
    public int finishTransaction(int transactionId) {
        if (transactions.containsKey(transactionId)) {
            Transaction currentTransaction = transactions.get(transactionId);
            transactions.remove(transactionId);
            return currentTransaction.getRequestID();
        }
        return -1;
    }

    public Object getCurrentTask() {
        if (transactions.containsKey(currentTransactionID)) {
            Transaction transaction = transactions.get(currentTransactionID);
            // Covers a removal by another thread between containsKey and get.
            if (transaction != null) {
                return transaction.getCurrentTransactionTask();
            }
        }
        return null;
    }


    public boolean isIdle() {
        return idle;
    }

    public Object getNextTask() {
        Transaction currentTransaction = transactions.get(currentTransactionID);

        if (currentTransaction == null) {

            lock.lock();
            try {
                currentTransaction = determineNextTransaction(currentTransaction);
                // Set under the lock that addTransaction also holds while reading idle, and true
                // only when nothing was selected.
                idle = currentTransaction == null;
            } finally {
                lock.unlock();
            }

            if (currentTransaction == null) {
                logger.trace("There is no transaction, that should be done");
                return null;
            } else {
                logger.trace("Start next transaction id: " + currentTransactionID + " with priority: " + currentTransaction.getPriority() + " state: "
                        + currentTransaction.getState());
            }
        }

        // if a task is retried a new task of the same instance must not determined
        if (currentTransaction.getState() == TransactionState.RETRY_LAST_TASK) {
            return currentTransaction.getCurrentTransactionTask();
        }

        return currentTransaction.getNextTransactionTask();
    }

    /**
     * Sets currentTransactionID to the winner, which has the lowest priority value and, on equal
     * values, the lowest ID. For example, values 2 and 1 pick the one with 1, and IDs 7 and 3 at
     * equal value pick 3. A recorded suspended transaction is only the first candidate, so a
     * queued transaction can still beat it.
     */
    private Transaction determineNextTransaction(Transaction currentTransaction) {

        // return first suspended transaction
        if (suspendedTransactionID != 0) {
            currentTransaction = transactions.get(suspendedTransactionID);
            currentTransactionID = suspendedTransactionID;
        }

        // return next highest priority transaction
        for (Transaction transaction : transactions.values()) {
            if (currentTransaction == null) {
                currentTransaction = transaction;
                currentTransactionID = transaction.getTransactionID();
            } else if ((currentTransaction.getPriority().getValue() > transaction.getPriority().getValue())
                    || (currentTransaction.getPriority().getValue() == transaction.getPriority().getValue()
                    && currentTransaction.getTransactionID() > transaction.getTransactionID())) {
                currentTransaction = transaction;
                currentTransactionID = transaction.getTransactionID();
                // don't search further once an AS_SOON_AS_POSSIBLE transaction is selected
                if (transaction.getPriority() == TransactionPriority.AS_SOON_AS_POSSIBLE) {
                    // The break only happens when a candidate is replaced; an AS_SOON_AS_POSSIBLE
                    // transaction taken as the first candidate does not stop the loop.
                    break;
                }
            }
        }

        // if next transaction is a suspended transaction task has to be reset and restarted
        if (currentTransactionID == suspendedTransactionID) {
            suspendedTransactionID = 0;

            if (currentTransaction != null) {
                logger.trace("Suspended transaction {} restart task {}", currentTransactionID, currentTransaction.getCurrentTransactionTask());
                if (transactionManagerUtil != null) {
                    transactionManagerUtil.restartSuspendedTransactionTask(currentTransaction);
                }
                currentTransaction.setState(TransactionState.RETRY_LAST_TASK);
                logger.debug("Suspended transaction {} restart task {}", currentTransactionID, currentTransaction.getCurrentTransactionTask());
            }
        }

        return currentTransaction;
    }

    /**
     * Matches devices with List.contains, that is by equals, and skips transactions without a
     * device list; the result is a new list, empty if nothing matches.
     */
    public List<Transaction> getTransactionsWithDevice(IDevice device) {
        List<Transaction> transactionOfDevice = new ArrayList<Transaction>();

        for (Transaction transaction : transactions.values()) {
            List<IDevice> devices = transaction.getDevices();
            if (devices != null && devices.contains(device)) {
                transactionOfDevice.add(transaction);
            }
        }

        return transactionOfDevice;
    }

    public int getPendingTransactionSize() {
        return transactions.size();
    }

}
