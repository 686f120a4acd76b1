package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * The lowest header of a frame: it carries the source and destination address and turns itself into bytes and back.
 */
public interface ICoreHeader {

  /**
   * Source and destination are raw address bytes, such as the 3 byte addresses createServiceFrame
   * takes.
   */
  byte[] getSource();

  void setSource(byte[] source);

  byte[] getDestination();

  void setDestination(byte[] destination);

  /** parses the header from the start of the raw frame data
   * @return the number of bytes used by the header
   */
  int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException;

  /** returns a buffer holding the serialized header; its position is the end of the written data */
  ByteBuffer getRawHeaderData() throws InvalidParameterLengthException;
}
