package de.eq3.cbcs.devicemanagement;

/**
 * State of a {@link Transaction} in the {@link TransactionManager}.
 */
public enum TransactionState {
    /** queued, no task started yet */
    NEW,
    /** a task of the transaction is running */
    RUNNING,
    /** the current task has to be done again (retry or restart after a suspension) */
    RETRY_LAST_TASK,
    /** interrupted for an urgent transaction; restarted afterwards */
    SUSPENDED
}
