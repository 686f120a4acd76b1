package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.routing;

import de.eq3.cbcs.util.core.ByteArrayUtils;

/**
 * A multicast filter of the coprocessor: frames sent to this 3 byte multicast address are received and routed.
 */
public class MulticastFilter {

    /**
     * Held as given; it is not copied.
     */
    private final byte[] multicastAddress;

    public MulticastFilter(byte[] multicastAddress) {
        this.multicastAddress = multicastAddress;
    }

    public byte[] getMulticastAddress() {
        return multicastAddress;
    }

    @Override
    public String toString() {
        return "MulticastFilter [multicastAddress=" + ByteArrayUtils.getHexString(multicastAddress) + "]";
    }
}
