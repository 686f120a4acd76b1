package de.eq3.cbcs.lib.communicationadapter;

/**
 * A protocol frame as a communication adapter received it: the raw frame and the RSSI it was received with.
 */
public class ProtocolFrame
{
    private final byte[] data;
    private final int    rssi;

    public ProtocolFrame(byte[] data, int rssi)
    {
        // The array is kept, not copied; changes made through getData or by the caller show
        // through.
        this.data = data;
        this.rssi = rssi;
    }

    public byte[] getData()
    {
        return data;
    }

    /**
     * @return the received signal strength in dBm
     */
    public int getRssi()
    {
        return rssi;
    }
}
