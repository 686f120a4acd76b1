package de.eq3.cbcs.protocol.hmip.icmp;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/** The header of a compressed ICMP frame: the MAC header followed by
 * <pre>
 * byte 0     ICMP type ({@link ICMPFrameType})
 * byte 1     ICMP code
 * </pre>
 * For a destination unreachable message the IP source of the MAC header is the address that could not be reached.
 */
public class ICMPHeader extends MacHeader {
  private static final int ICMP_HEADER_LENGTH = 2;

  private ICMPFrameType frameType;
  private byte code;

  /** creates an ICMP header from a parsed MAC header, to be completed by {@link #parseAdditionalHeaderBytes(byte[], int)} */
  public ICMPHeader(MacHeader header) {
    // Type and code stay unset until parseAdditionalHeaderBytes runs; getRawHeaderData needs the
    // type.
    super(header);
  }

  public ICMPHeader(byte[] source, byte[] destination, ICMPFrameType frameType, byte code) {
    // The content type is always COMPRESSED_ICMP; version, hop limit and address extension keep
    // the MacHeader defaults.
    super(source, destination, FrameContentType.COMPRESSED_ICMP);
    this.frameType = frameType;
    this.code = code;
  }

  public ICMPFrameType getFrameType() {
    return frameType;
  }

  public byte getCode() {
    return code;
  }

  @Override
  public int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
    // The MAC header is parsed first; the length it returns is where the ICMP bytes start.
    return parseAdditionalHeaderBytes(data, super.parseBytes(data));
  }

  /** parses the ICMP part of the header that starts at index
   * @return the index behind the header
   */
  public int parseAdditionalHeaderBytes(byte[] data, int index) throws InvalidEnumValueException, InvalidParameterLengthException {
    // Both ICMP bytes must lie behind index, checked before anything is read.
    if (index + ICMP_HEADER_LENGTH > data.length) {
      throw new InvalidParameterLengthException("The ICMP header must be " + ICMP_HEADER_LENGTH + " bytes long");
    }
    // An unknown type throws here, before the code is read.
    frameType = ICMPFrameType.getByValue(data[index]);
    code = data[index + 1];
    return index + ICMP_HEADER_LENGTH;
  }

  @Override
  public ByteBuffer getRawHeaderData(int buffersize) throws InvalidParameterLengthException {
    // The buffer stands behind the MAC header and any IP addresses, so type and code follow them.
    ByteBuffer bb = super.getRawHeaderData(buffersize);
    bb.put(frameType.getValue());
    bb.put(code);
    return bb;
  }

  @Override
  public String toString(){
    return String.format("ICMPHeader [frameType= %s, code=%d, macSource=%s, ipSource=%s]", frameType, code,
        ByteArrayUtils.getHexString(getSource()), ByteArrayUtils.getHexString(getIpSource()));
  }
}
