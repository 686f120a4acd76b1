package de.eq3.cbcs.server.core.backend;

/**
 * Thrown when a request needs an access point (e.g. the first master access point) and none is known.
 */
public class AccessPointNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public AccessPointNotFoundException() {
        // Every instance carries this fixed message and no cause.
        super("No access point found");
    }
}
