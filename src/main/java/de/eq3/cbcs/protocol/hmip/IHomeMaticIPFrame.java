package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * A HomeMatic IP frame: a MAC header (or one of its extensions) followed by a payload.
 */
public interface IHomeMaticIPFrame {

  /** returns the type of the frame */
  HomeMaticIPFrameType getFrameType();

  /** returns the header of the frame */
  MacHeader getHeader();

  /** returns a buffer holding the serialized frame; its position is the end of the written data */
  ByteBuffer getRawFrameData() throws InvalidParameterLengthException;
}
