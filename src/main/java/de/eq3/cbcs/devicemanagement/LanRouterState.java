package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/**
 * The role and state of an access point in a LAN routing setup: the primary access point, or a router access point
 * on its way from connecting through the key exchange and reconfiguration to router operation.
 */
public enum LanRouterState {
    /** a primary access point (no router) */
    PRIMARY(0),
    /** a router access point waiting to connect to the server */
    WAIT_TO_CONNECT(1),
    /** the network key exchange with the primary access point is requested */
    KEY_EXCHANGE_REQUESTED(2),
    /** the coprocessor of the router access point has to be initialized (firmware update/reset) */
    WAIT_TO_INITIALIZE_COPROZESSOR(3),
    /** the configuration of the access point is switched to router mode */
    RECONFIGURE_ROUTER_MODE(4),
    /** the access point works as router and is not connected to the server */
    ROUTER_OFFLINE(5),
    /** a firmware update of a connected router access point is requested */
    ROUTER_ACTIVE_UPDATE_REQUESTED(6),
    /** a firmware update of an offline router access point is requested */
    ROUTER_OFFLINE_UPDATE_REQUESTED(7);

    /**
     * The values run 0 to 7 in declaration order, but lookups go by value, so reordering constants
     * does no harm while renumbering does.
     */
    private final int value;

    private LanRouterState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Any value outside 0 to 7 throws InvalidEnumValueException; there is no fallback to PRIMARY.
     */
    public static LanRouterState getByValue(int value) throws InvalidEnumValueException {
        for (LanRouterState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        throw new InvalidEnumValueException("Unknown LAN router state " + value);
    }
}
