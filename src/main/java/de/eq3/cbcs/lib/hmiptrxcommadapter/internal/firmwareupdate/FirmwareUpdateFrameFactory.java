package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Parses the live firmware update frames received as low level MAC events (layout in {@link FirmwareUpdateFrame}).
 */
public class FirmwareUpdateFrameFactory {

    private FirmwareUpdateFrameFactory() {
    }

    /**
     * @param data the raw frame
     * @return an {@link InfoFrame} for an info frame, else a {@link FirmwareUpdateFrame}
     */
    public static FirmwareUpdateFrame create(byte[] data) {
        byte frameCount = data[0];
        EnumSet<UpdateFrameType> frameType = UpdateFrameType.getTypes(data[1]);
        // Bytes 2..4 form the address; with exactly 5 bytes of data the payload is empty.
        byte[] address = Arrays.copyOfRange(data, 2, FirmwareUpdateFrame.HEADER_LENGTH);
        byte[] payload = Arrays.copyOfRange(data, FirmwareUpdateFrame.HEADER_LENGTH, data.length);
        // The info flag alone decides, so a frame with the info flag and other flags still becomes
        // an InfoFrame.
        if (frameType.contains(UpdateFrameType.FRAMETYPE_INFO)) {
            return new InfoFrame(frameCount, frameType, address, payload);
        }
        return new FirmwareUpdateFrame(frameCount, frameType, address, payload);
    }
}
