package de.eq3.cbcs.lib.communicationadapter;

/**
 * Options of the low level MAC of the coprocessor (radio frequency and bit rate), sent as a bit mask
 * with low level MAC requests such as the frames of a live firmware update.
 */
public enum LowLevelMacOption
{
    /** 869.525 MHz with 50 kbit/s, the channel of the live update */
    FREQUENCY_BITRATE_869_50K(0x01);

    /**
     * A single bit, so options combine by OR into one mask; this option alone gives mask 0x01.
     */
    private final int value;

    private LowLevelMacOption(int value)
    {
        this.value = value;
    }

    /**
     * @return the bit of this option in the option mask
     */
    public int getValue()
    {
        return value;
    }
}
