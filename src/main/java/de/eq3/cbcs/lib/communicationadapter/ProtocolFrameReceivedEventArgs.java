package de.eq3.cbcs.lib.communicationadapter;

import java.util.Date;

/**
 * What a {@link IProtocolFrameReceivedEventListener} gets: the frame, the access point that received it and when.
 */
public class ProtocolFrameReceivedEventArgs
{
    private final ProtocolFrame frame;
    private final String        accessPointId;
    private final Date          receiveDate;

    public ProtocolFrameReceivedEventArgs(ProtocolFrame frame, String accessPointId, Date receiveDate)
    {
        this.frame = frame;
        this.accessPointId = accessPointId;
        // Date is mutable and kept as passed, so the caller must not change it afterwards.
        this.receiveDate = receiveDate;
    }

    public ProtocolFrame getFrame()
    {
        return frame;
    }

    public String getAccessPointId()
    {
        return accessPointId;
    }

    /**
     * Returns the stored Date itself; changing it changes this event's time.
     */
    public Date getReceivDate()
    {
        return receiveDate;
    }
}
