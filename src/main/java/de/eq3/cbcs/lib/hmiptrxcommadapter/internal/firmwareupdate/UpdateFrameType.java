package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

import java.util.EnumSet;

/**
 * The flags of the frame type byte of a live firmware update frame. A frame carries a set of them: a page of the
 * image goes out as {@link #FRAMETYPE_UPDATE_PART} frames and ends with a {@link #FRAMETYPE_UPDATE} frame that the
 * device answers with a {@link #FRAMETYPE_RESPONSE}.
 */
public enum UpdateFrameType {
    /** the device announces that it waits for an update (carries its SGTIN) */
    FRAMETYPE_INFO(0x01),
    /** starts the update: nonce, image size and image MAC */
    FRAMETYPE_UPDATE_INIT(0x02),
    /** last frame of a page of image data, answered by the device */
    FRAMETYPE_UPDATE(0x04),
    /** frame of image data within a page */
    FRAMETYPE_UPDATE_PART(0x08),
    /** ends the update */
    FRAMETYPE_UPDATE_END(0x10),
    /** answer of the device */
    FRAMETYPE_RESPONSE(0x20),
    /** the frame is sent as broadcast */
    FRAMETYPE_BC(0x80);

    private final int mask;

    private UpdateFrameType(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }

    /** returns the flags set in the frame type byte */
    public static EnumSet<UpdateFrameType> getTypes(byte value) {
        EnumSet<UpdateFrameType> types = EnumSet.noneOf(UpdateFrameType.class);
        for (UpdateFrameType type : values()) {
            // Each flag is tested on its own, so one byte can yield several; 0x0C gives UPDATE and
            // UPDATE_PART. Bit 0x40 has no flag and is dropped.
            if ((value & type.mask) != 0) {
                types.add(type);
            }
        }
        return types;
    }

    /** returns the frame type byte of the given flags */
    public static byte getValue(EnumSet<UpdateFrameType> types) {
        int value = 0;
        for (UpdateFrameType type : types) {
            value |= type.mask;
        }
        // All masks fit in 8 bits, so the cast keeps every flag; a set with FRAMETYPE_BC gives a
        // negative byte.
        return (byte) value;
    }
}
