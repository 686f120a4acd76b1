package de.eq3.cbcs.devicemanagement;

/**
 * A peer in the link table of a channel: the address of the partner device and its channel number.
 * Stored with Kryo (field by field) among the link partners of a channel.
 */
public class LinkPartner {

    private String address;
    private int channel;

    /** for Kryo */
    private LinkPartner() {
    }

    public LinkPartner(String address, int channel) {
        this.address = address;
        this.channel = channel;
    }

    public String getAddress() {
        return address;
    }

    public int getChannel() {
        return channel;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LinkPartner)) {
            return false;
        }
        LinkPartner other = (LinkPartner) obj;
        // A null address equals only another null address, and the channel must match too.
        return channel == other.channel && (address == null ? other.address == null : address.equals(other.address));
    }

    @Override
    public int hashCode() {
        // Consistent with equals, so equal partners hash alike; e.g. a null address with channel 2
        // hashes to 2.
        return 31 * (address == null ? 0 : address.hashCode()) + channel;
    }

    @Override
    public String toString() {
        return address + ":" + channel;
    }
}
