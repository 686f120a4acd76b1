package de.eq3.cbcs.lib.hmiptrxcommadapter.internal.firmwareupdate;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * A low level MAC frame of the live firmware update, exchanged with the device through the coprocessor:
 * <pre>
 * byte 0     frame count
 * byte 1     frame type flags ({@link UpdateFrameType})
 * byte 2-4   device address
 * byte 5..   payload
 * </pre>
 */
public class FirmwareUpdateFrame {

    public static final int ADDRESS_LENGTH = 3;
    /**
     * 5 bytes: frame count (1), frame type flags (1), device address (3).
     */
    public static final int HEADER_LENGTH = 2 + ADDRESS_LENGTH;
    public static final int MAX_PAYLOAD_LENGTH = 250;

    protected final byte frameCount;
    protected final EnumSet<UpdateFrameType> frameType;
    protected final byte[] deviceAddress;
    /** the payload, written from position 0; its position is the payload length */
    protected final ByteBuffer payload = ByteBuffer.allocate(MAX_PAYLOAD_LENGTH);

    public FirmwareUpdateFrame(byte frameCount, EnumSet<UpdateFrameType> frameType, byte[] deviceAddress) {
        this.frameCount = frameCount;
        this.frameType = frameType;
        this.deviceAddress = deviceAddress;
    }

    public FirmwareUpdateFrame(byte frameCount, EnumSet<UpdateFrameType> frameType, byte[] deviceAddress, byte[] payload) {
        this(frameCount, frameType, deviceAddress);
        // A payload longer than MAX_PAYLOAD_LENGTH (250) makes ByteBuffer.put throw
        // BufferOverflowException.
        this.payload.put(payload);
    }

    public byte getFrameCount() {
        return frameCount;
    }

    public EnumSet<UpdateFrameType> getFrameType() {
        return frameType;
    }

    /** returns the address of the device */
    public byte[] getAddress() {
        return deviceAddress;
    }

    public byte[] getPayload() {
        // Only the written part is copied: the position, not the capacity of 250, is the payload
        // length.
        return Arrays.copyOf(payload.array(), payload.position());
    }

    /** returns the serialized frame */
    public byte[] getData() {
        // For example, a 20 byte payload gives a 5 + 20 = 25 byte frame.
        ByteBuffer bb = ByteBuffer.allocate(HEADER_LENGTH + payload.position());
        bb.put(frameCount);
        bb.put(UpdateFrameType.getValue(frameType));
        // Only the first 3 address bytes are written; a shorter address array throws
        // IndexOutOfBoundsException.
        bb.put(deviceAddress, 0, ADDRESS_LENGTH);
        bb.put(payload.array(), 0, payload.position());
        return bb.array();
    }

    @Override
    public String toString() {
        // Masking shows the count unsigned, so a count byte of -1 prints as 255.
        return getClass().getSimpleName() + " [frameCount=" + (frameCount & 0xff) + ", frameType=" + frameType + "]";
    }
}
