package de.eq3.cbcs.server.core.live_otau.util;

import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.FirmwareUpdateFrame;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.UpdateFrameType;
import de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate.UpdateInitFrame;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Splits a firmware image into the frames of a live update for one device (frame layout in FirmwareUpdateFrame):
 * <pre>
 * init   count 0, UpdateInitFrame: random nonce (9) | image size (4) | image MAC = CRC-32 of the image (4)
 * pages  count = page number (1, 2, ... modulo 256), FRAMES_PER_PAGE frames a page, payload
 *        image offset (4) | up to FRAME_DATA_LENGTH image bytes; the last frame of a page is FRAMETYPE_UPDATE (the
 *        device answers it with FRAMETYPE_RESPONSE), the others FRAMETYPE_UPDATE_PART
 * end    count 0, FRAMETYPE_UPDATE_END, no payload
 * </pre>
 * Numbers are big endian. The device answers the init frame with FRAMETYPE_RESPONSE too.
 */
public final class FirmwareUpdateSequenceFactory {

    /**
     * A page covers 16 × 64 = 1024 image bytes.
     */
    private static final int FRAME_DATA_LENGTH = 64;
    private static final int FRAMES_PER_PAGE = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    private FirmwareUpdateSequenceFactory() {
    }

    public static List<FirmwareUpdateFrame> createUpdateSequence(byte[] image, byte[] address) {
        List<FirmwareUpdateFrame> sequence = new ArrayList<>();
        byte[] nonce = new byte[UpdateInitFrame.NONCE_LENGTH];
        // A fresh nonce for every call, so two sequences for the same image differ in the init
        // frame.
        RANDOM.nextBytes(nonce);
        CRC32 crc = new CRC32();
        crc.update(image);
        sequence.add(new UpdateInitFrame((byte) 0, address, nonce, false, ByteBuffer.allocate(4).putInt(image.length).array(),
                ByteBuffer.allocate(4).putInt((int) crc.getValue()).array()));
        // A 2500-byte image gives 40 frames, 39 full and one of 4 bytes, on pages 1 to 3; frame 39
        // ends page 3 because it is the last. An empty image gives only the init and end frames.
        for (int offset = 0; offset < image.length; offset += FRAME_DATA_LENGTH) {
            int length = Math.min(FRAME_DATA_LENGTH, image.length - offset);
            int frame = offset / FRAME_DATA_LENGTH;
            boolean pageEnd = frame % FRAMES_PER_PAGE == FRAMES_PER_PAGE - 1 || offset + length == image.length;
            // The page byte wraps: page 256 gets count 0, the count of the init and end frames.
            sequence.add(new FirmwareUpdateFrame((byte) (frame / FRAMES_PER_PAGE + 1),
                    EnumSet.of(pageEnd ? UpdateFrameType.FRAMETYPE_UPDATE : UpdateFrameType.FRAMETYPE_UPDATE_PART), address,
                    ByteBuffer.allocate(4 + length).putInt(offset).put(image, offset, length).array()));
        }
        sequence.add(new FirmwareUpdateFrame((byte) 0, EnumSet.of(UpdateFrameType.FRAMETYPE_UPDATE_END), address));
        return sequence;
    }
}
