package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.ICoreHeader;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/** The MAC header that starts every HomeMatic IP frame.
 * <pre>
 * byte 0     HomeMatic IP version (bits 7-4) | local hop limit (bits 3-1) | MAC QoS low (bit 0)
 * byte 1     frame content type (bits 7-4) | IP address extension control (bits 3-0)
 * byte 2-4   MAC source address
 * byte 5-7   MAC destination address
 * then       the IP destination and/or source address the IP address extension control names
 * </pre>
 * The headers of the upper layers extend this class and append their bytes.
 */
public class MacHeader implements ICoreHeader {
  /** room for a whole frame: the length of a HomeMatic IP frame is given in one byte */
  public static final int MAX_FRAME_LENGTH = 255;

  /**
   * An int mask, so a byte with bit 7 set yields 0 to 15 after the shift instead of a negative
   * number.
   */
  private static final int HM_IP_VERSION = 0xF0;
  private static final byte LOCAL_HOP_LIMIT = 0x0E;
  private static final byte MAC_QOS = 0x01;
  /**
   * An int mask for the same reason as HM_IP_VERSION: a byte mask of 0xF0 would sign-extend and
   * make the content type negative.
   */
  private static final int FRAME_CONTENT_TYPE = 0xF0;
  private static final byte IP_ADDRESS_EXTENSION_CONTROL = 0x0F;
  private static final int ADDRESS_LENGTH = 3;

  /**
   * With these defaults byte 0 is written as 0x8E: version 8 in bits 7-4, hop limit 7 in bits 3-1,
   * QoS off.
   */
  private byte homeMaticIPVersion = 0x08;
  private byte localHopLimit = 0x07;
  private boolean macQoSLow = false;
  private FrameContentType frameContentType = FrameContentType.HM_IP_APPLICATION;
  private IPAddressExtensionControl ipAddressExtensionControl = IPAddressExtensionControl.SINGLE_HOP;
  private byte[] source;
  private byte[] destination;
  private byte[] ipSource;
  private byte[] ipDestination;

  /** creates an empty header, to be filled by {@link #parseBytes(byte[])} */
  public MacHeader() {
  }

  /** creates a single hop header
   * @param source is the 3 byte source address
   * @param destination is the 3 byte destination address
   * @param frameContentType is the content of the frame
   */
  public MacHeader(byte[] source, byte[] destination, FrameContentType frameContentType) {
    // The header is single hop: the IP address extension stays SINGLE_HOP, with version 8 and hop
    // limit 7.
    this.source = source;
    this.destination = destination;
    this.frameContentType = frameContentType;
  }

  /** copies the MAC part of the given header (used to turn a parsed MAC header into the header of an upper layer) */
  public MacHeader(MacHeader header) {
    // Copies the fields only; the address arrays are shared with the given header.
    this.homeMaticIPVersion = header.homeMaticIPVersion;
    this.localHopLimit = header.localHopLimit;
    this.macQoSLow = header.macQoSLow;
    this.frameContentType = header.frameContentType;
    this.ipAddressExtensionControl = header.ipAddressExtensionControl;
    this.source = header.source;
    this.destination = header.destination;
    this.ipSource = header.ipSource;
    this.ipDestination = header.ipDestination;
  }

  @Override
  public byte[] getSource() {
    return source;
  }

  @Override
  public void setSource(byte[] source) {
    this.source = source;
  }

  @Override
  public byte[] getDestination() {
    return destination;
  }

  @Override
  public void setDestination(byte[] destination) {
    this.destination = destination;
  }

  public FrameContentType getFrameContentType() {
    return frameContentType;
  }

  public void setFrameContentType(FrameContentType frameContentType) {
    this.frameContentType = frameContentType;
  }

  public IPAddressExtensionControl getIpAddressExtensionControl() {
    return ipAddressExtensionControl;
  }

  public void setIpAddressExtensionControl(IPAddressExtensionControl ipAddressExtensionControl) {
    this.ipAddressExtensionControl = ipAddressExtensionControl;
  }

  public byte[] getIpSource() {
    return ipSource;
  }

  public void setIpSource(byte[] ipSource) {
    this.ipSource = ipSource;
  }

  public byte[] getIpDestination() {
    return ipDestination;
  }

  public void setIpDestination(byte[] ipDestination) {
    this.ipDestination = ipDestination;
  }

  public byte getHomeMaticIPVersion() {
    return homeMaticIPVersion;
  }

  public void setHomeMaticIPVersion(byte homeMaticIPVersion) {
    this.homeMaticIPVersion = homeMaticIPVersion;
  }

  public byte getLocalHopLimit() {
    return localHopLimit;
  }

  public void setLocalHopLimit(byte localHopLimit) {
    this.localHopLimit = localHopLimit;
  }

  public boolean isMacQoSLow() {
    return macQoSLow;
  }

  public void setMacQoSLow(boolean macQoSLow) {
    this.macQoSLow = macQoSLow;
  }

  /** parses the MAC header from the start of the data
   * @return the number of bytes used by the MAC header
   */
  @Override
  public int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
    // Eight bytes at least: two control bytes and two 3 byte MAC addresses; the IP addresses are
    // not counted here.
    if (data.length < 2 + 2 * ADDRESS_LENGTH) {
      throw new InvalidParameterLengthException("The MAC header must be at least " + (2 + 2 * ADDRESS_LENGTH) + " bytes long");
    }
    int index = 0;
    homeMaticIPVersion = (byte)((data[index] & HM_IP_VERSION) >> 4);
    localHopLimit = (byte)((data[index] & LOCAL_HOP_LIMIT) >> 1);
    macQoSLow = (data[index] & MAC_QOS) != 0;
    index++;
    frameContentType = FrameContentType.getByValue((data[index] & FRAME_CONTENT_TYPE) >> 4);
    ipAddressExtensionControl = IPAddressExtensionControl.getByValue(data[index] & IP_ADDRESS_EXTENSION_CONTROL);
    index++;
    source = ByteArrayUtils.readBytes(data, index, ADDRESS_LENGTH);
    index += ADDRESS_LENGTH;
    destination = ByteArrayUtils.readBytes(data, index, ADDRESS_LENGTH);
    index += ADDRESS_LENGTH;
    // Cleared first so a header parsed a second time keeps no IP address from the first frame.
    ipDestination = null;
    ipSource = null;
    // The destination is read before the source, the order getRawHeaderData writes them in.
    if (ipAddressExtensionControl.getDestinationLength() > 0) {
      ipDestination = ByteArrayUtils.readBytes(data, index, ipAddressExtensionControl.getDestinationLength());
      index += ipAddressExtensionControl.getDestinationLength();
    }
    if (ipAddressExtensionControl.getSourceLength() > 0) {
      ipSource = ByteArrayUtils.readBytes(data, index, ipAddressExtensionControl.getSourceLength());
      index += ipAddressExtensionControl.getSourceLength();
    }
    // 8 plus the IP address lengths, e.g. 14 for IN_PATH and 27 for IN_PATH_TO_IP6.
    return index;
  }

  /** writes the MAC header into a new buffer of the given size
   * @return the buffer, positioned behind the header
   */
  public ByteBuffer getRawHeaderData(int buffersize) throws InvalidParameterLengthException {
    // Both MAC addresses must be exactly 3 bytes; they are checked before the buffer exists.
    ByteArrayUtils.validateParameterLength(source, ADDRESS_LENGTH, "source");
    ByteArrayUtils.validateParameterLength(destination, ADDRESS_LENGTH, "destination");
    ByteBuffer bb = ByteBuffer.allocate(buffersize);
    // The byte cast keeps only the lower 4 bits of the version.
    byte tempvalue = (byte)(homeMaticIPVersion << 4);
    // Not masked: the hop limit must be 0 to 7, or it sets version bits.
    tempvalue |= localHopLimit << 1;
    if (macQoSLow) {
      tempvalue |= MAC_QOS;
    }
    bb.put(tempvalue);
    // Both values are 0 to 15, so the content type fills bits 7-4 and the extension control fills
    // bits 3-0.
    bb.put((byte)(frameContentType.getValue() << 4 | ipAddressExtensionControl.getValue()));
    bb.put(source);
    bb.put(destination);
    if (ipAddressExtensionControl.getDestinationLength() > 0) {
      // An IP address is checked and written only when the extension control names it; otherwise
      // it is left out.
      ByteArrayUtils.validateParameterLength(ipDestination, ipAddressExtensionControl.getDestinationLength(), "ipDestination");
      bb.put(ipDestination);
    }
    if (ipAddressExtensionControl.getSourceLength() > 0) {
      ByteArrayUtils.validateParameterLength(ipSource, ipAddressExtensionControl.getSourceLength(), "ipSource");
      bb.put(ipSource);
    }
    return bb;
  }

  @Override
  public ByteBuffer getRawHeaderData() throws InvalidParameterLengthException {
    // Room for a whole frame, so MacFrame can append the payload to the same buffer.
    return getRawHeaderData(MAX_FRAME_LENGTH);
  }

  @Override
  public String toString(){
    return String.format("MacHeader [frameContentType= %s, macSource=%s, macDestination=%s]", frameContentType,
        ByteArrayUtils.getHexString(source), ByteArrayUtils.getHexString(destination));
  }
}
