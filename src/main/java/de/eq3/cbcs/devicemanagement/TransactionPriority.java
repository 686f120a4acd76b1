package de.eq3.cbcs.devicemanagement;

/**
 * Priority of a {@link Transaction}: the lower the value, the earlier the transaction runs.
 * An AS_SOON_AS_POSSIBLE transaction may suspend a running suspendable one.
 */
public enum TransactionPriority {
    AS_SOON_AS_POSSIBLE(0),
    HIGH(1),
    NORMAL(2),
    LOW(3);

    /**
     * Order transactions by getValue, not by name; the values happen to follow declaration order.
     */
    private final int value;

    private TransactionPriority(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
