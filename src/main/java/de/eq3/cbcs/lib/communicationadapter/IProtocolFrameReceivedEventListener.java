package de.eq3.cbcs.lib.communicationadapter;

/**
 * Listens to protocol frames that a communication adapter received.
 */
public interface IProtocolFrameReceivedEventListener
{
    /**
     * Called for each received protocol frame.
     *
     * @param sender the adapter that received the frame
     * @param e the frame, the access point that received it and when
     */
    void frameReceived(Object sender, ProtocolFrameReceivedEventArgs e);
}
