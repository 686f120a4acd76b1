package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/** A HomeMatic IP frame: a header followed by the payload. Frames of the upper layers extend it and give their
 * payload its structure; this class itself keeps the payload as it is.
 */
public class MacFrame implements IHomeMaticIPFrame {
  private final MacHeader header;
  /**
   * Empty by default, so a frame whose payload was never set serializes as its header alone.
   */
  private byte[] payload = new byte[0];

  public MacFrame(MacHeader header) {
    this.header = header;
  }

  @Override
  public MacHeader getHeader() {
    return header;
  }

  /** returns the serialized payload (all bytes behind the header) */
  public byte[] getPayload() throws InvalidParameterLengthException {
    return payload;
  }

  /** takes the bytes behind the header */
  public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
    this.payload = payload;
  }

  @Override
  public ByteBuffer getRawFrameData() throws InvalidParameterLengthException {
    // The header buffer holds MAX_FRAME_LENGTH bytes and stands behind the header, so the payload
    // is appended right there.
    ByteBuffer bb = header.getRawHeaderData();
    // Goes through getPayload rather than the field so subclasses serialize their own structure;
    // the buffer is returned unflipped, positioned at the end of the frame.
    bb.put(getPayload());
    return bb;
  }

  @Override
  public HomeMaticIPFrameType getFrameType() {
    return HomeMaticIPFrameType.HMIP_MAC_FRAME;
  }

  @Override
  public String toString() {
    return String.format("%s : %s", getFrameType(), header);
  }
}
