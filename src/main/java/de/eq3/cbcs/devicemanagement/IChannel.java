package de.eq3.cbcs.devicemanagement;

import java.util.List;

/**
 * A channel of a device with its link partners; its number is its position in the channel list of the device.
 */
public interface IChannel {

    /** the link partners of the channel (the list itself, stored as it is) */
    List<LinkPartner> getLinkPartners();

    /** adds a link partner unless the channel already has it */
    void addLinkPartner(LinkPartner linkPartner);
}
