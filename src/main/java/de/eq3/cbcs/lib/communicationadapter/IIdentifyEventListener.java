package de.eq3.cbcs.lib.communicationadapter;

/**
 * Listens to identify commands sent to the broadcast address of the local communication adapter.
 */
public interface IIdentifyEventListener
{
    /**
     * Called for each received identify command.
     *
     * @param sender the adapter that received the command
     * @param e the frame of the command, the access point that received it and when
     */
    void identifyReceived(Object sender, ProtocolFrameReceivedEventArgs e);
}
