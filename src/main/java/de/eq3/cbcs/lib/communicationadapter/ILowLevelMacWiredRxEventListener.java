package de.eq3.cbcs.lib.communicationadapter;

/**
 * Listens to low level MAC messages that the coprocessor of an access point received on the wired bus.
 */
public interface ILowLevelMacWiredRxEventListener
{
    /**
     * @param accessPointId the access point whose coprocessor received the message
     * @param data the message
     */
    void lowLevelMacWiredRxEvent(String accessPointId, byte[] data);
}
