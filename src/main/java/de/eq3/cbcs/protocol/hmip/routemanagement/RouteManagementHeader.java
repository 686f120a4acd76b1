package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;

/**
 * Adds one byte after the MAC header. Its upper 5 bits hold the protocol version and its lower 3
 * bits hold the command type.
 */
public class RouteManagementHeader extends MacHeader{
  /** the bit mask identifying the Route Management Protocol version */
  private static final int ROUTE_MANAGEMENT_PROTOCOL_VERSION=0xf8;             //CC_PROTOCOL_VERSION_CODE = 0b11111000
  private static final byte ROUTE_MANAGEMENT_COMMAND_TYPE=7;                      //CC_COMMAND_TYPE_CODE     = 0b00000111

  // Header Data
  private RouteManagementCommandType commandType;
  private byte protocolVersion = 0;                                            //!< version of the Route Management Protocol

  /** The default constructor creates a data frame with unknown src and destination addresses */
  public RouteManagementHeader() {
    // Both addresses are three zero bytes. commandType stays null until it is set or parsed, and
    // getAdditionalHeaderBytes needs it to be set.
    super(new byte[3], new byte[3], FrameContentType.HM_IP_ROUTE_MANAGEMENT);
  }

  /** creates a new Route Management header with the given src and destination addresses and sets the Route Management command type
   * @param source is the source (src) address of the frame
   * @param destination is the destination (dest) address of the frame
   * @param commandType is the Route Management command type
   */
  public RouteManagementHeader(byte[] source, byte[] destination, RouteManagementCommandType commandType) {
    super(source, destination, FrameContentType.HM_IP_ROUTE_MANAGEMENT);
    this.commandType=commandType;
  }

  /**
   * Create a route management (rm) header from an mac header.
   * Used for frame parsing and filter functionality
   */
  public RouteManagementHeader(MacHeader header) {
    // Copies only the MAC part. commandType stays null and protocolVersion stays 0 until
    // parseAdditionalHeaderBytes or the setters fill them.
    super(header);
  }

  /** returns the RouteManagement Command Type @see RouteManagementCommandType */
  public RouteManagementCommandType getFrameType(){
    return this.commandType;
  }

  /** sets the RouteManagement Command Type @see RouteManagementCommandType */
  public void setFrameType(RouteManagementCommandType type){
    this.commandType = type;
  }

  public byte getProtocolVersion() {
    return protocolVersion;
  }

  public void setProtocolVersion(byte protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  /** takes a byte array and parses the information into the header object
   *
   * @param data is the byte array that should contain the serialized header raw data
   * @throws InvalidEnumValueException if a value in the raw data could not be matched to the values in enums
   * @throws InvalidParameterLengthException if the data buffer has no room for the route management header byte
   * @return returns the number of bytes used for the header information
   */
  @Override
  public int parseBytes(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
    int index = super.parseBytes(data);

    // Checked here so that a frame without the extra byte raises InvalidParameterLengthException
    // rather than an array index error.
    if (index + 1 > data.length){
      throw new InvalidParameterLengthException("The application header must be 1 byte long");
    }

    index = parseAdditionalHeaderBytes(data,index);

    return index;
  }

  /**
   * The caller must ensure that index is inside data. For the byte 0x1A, the version is (0x1A &
   * 0xF8) >> 3 = 3 and the command type is 0x1A & 0x07 = 2. Returns the index of the next byte.
   */
  public int parseAdditionalHeaderBytes(byte[] data, int index) throws InvalidEnumValueException{
    this.protocolVersion = (byte)((data[index] & ROUTE_MANAGEMENT_PROTOCOL_VERSION)>>0x03);
    this.commandType     = RouteManagementCommandType.getByValue(data[index] & ROUTE_MANAGEMENT_COMMAND_TYPE); // get lower 3 Bits as Command Type
    index+=1;
    return index;
  }

  @Override
  public ByteBuffer getRawHeaderData(int buffersize) throws InvalidParameterLengthException{
    ByteBuffer bb = super.getRawHeaderData(buffersize);
    return getAdditionalHeaderBytes(bb);
  }

  @Override
  public ByteBuffer getRawHeaderData() throws InvalidParameterLengthException{
    // Uses a fixed 100-byte buffer; the header must fit in it.
    return this.getRawHeaderData(100);
  }

  /**
   * Must run after the MAC header bytes are in bb. The compound assignment truncates to a byte, so
   * only versions 0..31 survive. The command value must fit in 3 bits or it overlaps the version
   * bits.
   */
  public ByteBuffer getAdditionalHeaderBytes(ByteBuffer bb){
    byte tempvalue = 0;
    tempvalue |= protocolVersion << 3; // protocol version in the upper 5 bits
    tempvalue |= commandType.getValue(); // command type
    bb.put(tempvalue);
    return bb;
  }

  /** returns String representation of the frame */
  @Override
  public String toString(){
    return (String.format("RouteManagementHeader [commandType= %s, macSource=%s, macDestination=%s]",this.commandType,ByteArrayUtils.getHexString(this.getSource()),ByteArrayUtils.getHexString(this.getDestination())));
  }
}
