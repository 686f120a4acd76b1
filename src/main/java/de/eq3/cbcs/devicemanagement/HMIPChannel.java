/*
 * Holds one channel's link partners in a mutable list that getLinkPartners hands out as is.
 */
package de.eq3.cbcs.devicemanagement;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel of a HmIP device.
 */
public class HMIPChannel implements IChannel {

    private final ArrayList<LinkPartner> linkPartners = new ArrayList<>();

    @Override
    public List<LinkPartner> getLinkPartners() {
        return linkPartners;
    }

    @Override
    public void addLinkPartner(LinkPartner linkPartner) {
        // contains uses LinkPartner.equals, so the address and channel together decide what counts
        // as a duplicate.
        if (!linkPartners.contains(linkPartner)) {
            linkPartners.add(linkPartner);
        }
    }
}
