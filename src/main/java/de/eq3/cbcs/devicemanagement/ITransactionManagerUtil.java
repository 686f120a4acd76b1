package de.eq3.cbcs.devicemanagement;

/**
 * What the {@link TransactionManager} needs from its owner (the access point) to suspend, restart and refuse
 * transactions.
 */
public interface ITransactionManagerUtil {

    /** whether the current task of the transaction may be interrupted for an urgent transaction */
    boolean isTransactionTaskSuspendable(Transaction transaction);

    /** tries to suspend the current task of the transaction; false if it cannot be suspended (now) */
    boolean suspendTransactionTask(Transaction transaction);

    /** prepares the current task of a suspended transaction to be run again */
    void restartSuspendedTransactionTask(Transaction transaction);

    /** cancels the response timer of the running transaction */
    void cancelTransactionTimer();

    /** whether the transaction has to be refused while a live firmware update runs */
    boolean mustBeDeclinedDuringActiveLiveUpdate(Transaction transaction);

    /** tells the caller of the transaction that it was refused because of the live update */
    void notifyTransactionDeclinedDuringActiveLiveUpdate(Transaction transaction);
}
