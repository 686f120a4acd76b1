package de.eq3.cbcs.lib.communicationadapter;

/**
 * Listens to low level MAC messages that the coprocessor of an access point received over the air
 * (e.g. the info and response frames of a live firmware update).
 */
public interface ILowLevelMacRxEventListener
{
    /**
     * @param accessPointId the access point whose coprocessor received the message
     * @param data the message
     */
    void lowLevelMacRxEvent(String accessPointId, byte[] data);
}
