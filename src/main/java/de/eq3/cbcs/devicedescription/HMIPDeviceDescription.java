package de.eq3.cbcs.devicedescription;

/**
 * Description of a HmIP device model: its type name (e.g. "HmIP-PS") and its number of channels, channel 0 (the
 * maintenance channel) included.
 */
public class HMIPDeviceDescription {

    private final String typeName;
    /**
     * Counts channel 0 too; HMIPDevice creates exactly this many channels, at indices 0 to
     * channelCount - 1.
     */
    private final int channelCount;

    public HMIPDeviceDescription(String typeName, int channelCount) {
        this.typeName = typeName;
        this.channelCount = channelCount;
    }

    public String getTypeName() {
        return typeName;
    }

    public int getChannelCount() {
        return channelCount;
    }

    @Override
    public String toString() {
        return typeName + " (" + channelCount + " channels)";
    }
}
