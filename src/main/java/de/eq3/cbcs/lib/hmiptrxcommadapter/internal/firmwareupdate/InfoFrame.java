package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * The frame a device sends when it waits for a live update. Its payload starts with the 12 byte SGTIN of the device.
 */
public class InfoFrame extends FirmwareUpdateFrame {

    public static final int SGTIN_LENGTH = 12;

    public InfoFrame(byte frameCount, EnumSet<UpdateFrameType> frameType, byte[] deviceAddress, byte[] payload) {
        super(frameCount, frameType, deviceAddress, payload);
    }

    public byte[] getSgtin() {
        // The SGTIN is read from the backing array, so bytes past a payload shorter than 12 bytes
        // come back as 0.
        return Arrays.copyOf(payload.array(), SGTIN_LENGTH);
    }
}
