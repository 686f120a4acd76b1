package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/** The header of a HomeMatic IP application frame: the MAC header followed by
 * <pre>
 * byte 0     application frame type (bits 7-4) | answer requested (bit 0)
 * byte 1     application sequence number
 * </pre>
 */
public class ApplicationHeader extends MacHeader {
  /**
   * The upper 4 bits of byte 0 are the frame type, shifted right by 4 to a code 0..15.
   */
  private static final int APPLICATION_FRAME_TYPE = 0xF0;
  /**
   * Bit 0 of byte 0. Bits 3..1 are ignored on read and written as zero.
   */
  private static final byte ANSWER_REQUESTED = 0x01;
  private static final int APPLICATION_HEADER_LENGTH = 2;

  private HomeMaticIPFrameType frameType;
  private boolean answerRequested;
  private byte applicationSequencenumber;

  /** creates an application header from a parsed MAC header, to be completed by {@link #parseAdditionalHeaderBytes(byte[], int)} */
  public ApplicationHeader(MacHeader header) {
    // frameType stays null until parseAdditionalHeaderBytes runs.
    super(header);
  }

  /** creates an application header
   * @param source is the source address of the frame
   * @param destination is the destination address of the frame
   * @param frameType is the application frame type
   * @param answerRequested tells the receiver to answer the frame
   * @param applicationSequencenumber is the application sequence number
   */
  public ApplicationHeader(byte[] source, byte[] destination, HomeMaticIPFrameType frameType, boolean answerRequested,
      byte applicationSequencenumber) {
    super(source, destination, FrameContentType.HM_IP_APPLICATION);
    this.frameType = frameType;
    this.answerRequested = answerRequested;
    this.applicationSequencenumber = applicationSequencenumber;
  }

  public HomeMaticIPFrameType getFrameType() {
    return frameType;
  }

  public void setFrameType(HomeMaticIPFrameType frameType) {
    this.frameType = frameType;
  }

  public boolean isAnswerRequested() {
    return answerRequested;
  }

  public void setAnswerRequested(boolean answerRequested) {
    this.answerRequested = answerRequested;
  }

  public byte getApplicationSequencenumber() {
    return applicationSequencenumber;
  }

  public void setApplicationSequencenumber(byte applicationSequencenumber) {
    this.applicationSequencenumber = applicationSequencenumber;
  }

  @Override
  public int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
    // Parses the MAC header, then the two application bytes right behind it.
    return parseAdditionalHeaderBytes(data, super.parseBytes(data));
  }

  /** parses the application part of the header that starts at index
   * @return the index behind the header
   */
  public int parseAdditionalHeaderBytes(byte[] data, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
    // Both bytes must be present behind index. The check runs before reading, so a short frame
    // gives InvalidParameterLengthException, not ArrayIndexOutOfBoundsException.
    if (index + APPLICATION_HEADER_LENGTH > data.length) {
      throw new InvalidParameterLengthException("The application header must be " + APPLICATION_HEADER_LENGTH + " bytes long");
    }
    // Masking with 0xF0 before the shift keeps the sign from spreading. For example, 0x35 gives
    // code 3 (service) with an answer requested.
    frameType = HomeMaticIPFrameType.getApplicationFrameType((data[index] & APPLICATION_FRAME_TYPE) >> 4);
    answerRequested = (data[index] & ANSWER_REQUESTED) != 0;
    applicationSequencenumber = data[index + 1];
    return index + APPLICATION_HEADER_LENGTH;
  }

  @Override
  public ByteBuffer getRawHeaderData(int buffersize) throws InvalidParameterLengthException {
    // The MAC header is written first, so buffersize must leave room for the 2 bytes added here.
    ByteBuffer bb = super.getRawHeaderData(buffersize);
    // The 4 bit code goes to bits 7..4. For example, service (3) with an answer requested gives
    // 0x31.
    byte tempvalue = (byte)(frameType.getApplicationFrameTypeValue() << 4);
    if (answerRequested) {
      tempvalue |= ANSWER_REQUESTED;
    }
    bb.put(tempvalue);
    bb.put(applicationSequencenumber);
    return bb;
  }

  @Override
  public String toString(){
    // The sequence number is masked so it shows as 0..255 rather than a negative byte.
    return String.format("ApplicationHeader [frameType= %s, sequenceNumber=%d, macSource=%s, macDestination=%s]", frameType,
        applicationSequencenumber & 0xff, ByteArrayUtils.getHexString(getSource()), ByteArrayUtils.getHexString(getDestination()));
  }
}
