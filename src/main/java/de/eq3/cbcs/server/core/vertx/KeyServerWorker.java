package de.eq3.cbcs.server.core.vertx;

/**
 * Constants of the key server handling.
 */
public final class KeyServerWorker {

    /**
     * The access point master key that is used when no key is configured for an access point
     * (and for the central unit when Crrfd.Key is not set).
     */
    public static final byte[] DUMMY_AP_MASTER_KEY = new byte[16];

    private KeyServerWorker() {
    }
}
