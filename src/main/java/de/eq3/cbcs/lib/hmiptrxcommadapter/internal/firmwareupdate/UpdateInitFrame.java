/*
 * Builds the payload of a firmware-update init frame. The constructor starts the frame type set
 * with FRAMETYPE_UPDATE_INIT and adds FRAMETYPE_BC for broadcast frames. It then writes the nonce,
 * the image size and the image MAC into the inherited payload, in that order. The short
 * constructor passes null for size and MAC, and the setters skip null, so that frame carries only
 * the nonce.
 */
package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

import java.util.EnumSet;

public class UpdateInitFrame extends FirmwareUpdateFrame {

    private static final int NONCE_INDEX = 0;
    public static final int NONCE_LENGTH = 9;

    private static final int IMAGE_SIZE_INDEX = 9;
    private static final int IMAGE_SIZE_LENGTH = 4;

    private static final int IMAGE_MAC_INDEX = 13;
    private static final int IMAGE_MAC_LENGTH = 4;

    /**
     * Each array that is not null must hold at least its field's length, because only that many
     * leading bytes are copied: 9 for the nonce and 4 each for size and MAC.
     */
    public UpdateInitFrame(byte frameCount, byte[] deviceAddress, byte[] randomNonce, boolean isBroadcast,
                           byte[] imageSize, byte[] imageMac) {
        super(frameCount, EnumSet.of(UpdateFrameType.FRAMETYPE_UPDATE_INIT), deviceAddress);

        if (isBroadcast) {
            this.frameType.add(UpdateFrameType.FRAMETYPE_BC);
        }

        // The three writes give no explicit offset, so their order here fixes where each field
        // lands in the payload.
        setNonce(randomNonce);
        setImageSize(imageSize);
        setImageMac(imageMac);
    }

    public UpdateInitFrame(byte frameCount, byte[] deviceAddress, byte[] randomNonce, boolean isBroadcast) {
        this(frameCount, deviceAddress, randomNonce, isBroadcast, null, null);
    }

    private void setNonce(byte[] randomNonce) {
        payload.put(randomNonce, 0, NONCE_LENGTH);
    }

    private void setImageSize(byte[] imageSize) {
        if (imageSize != null) {
            payload.put(imageSize, 0, IMAGE_SIZE_LENGTH);
        }
    }

    private void setImageMac(byte[] imageMac) {
        if (imageMac != null) {
            payload.put(imageMac, 0, IMAGE_MAC_LENGTH);
        }
    }
}
