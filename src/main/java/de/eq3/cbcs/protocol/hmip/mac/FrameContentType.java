package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/** The content type of a HomeMatic IP frame as given in the MAC header (4 bit). */
public enum FrameContentType {
  /** HMIP Application */
  HM_IP_APPLICATION        (0x00),
  /** HMIP Network Management */
  HM_IP_NETWORK_MANAGEMENT (0x01),
  /** HMIP Compressed ICMP */
  COMPRESSED_ICMP          (0x02),
  /** HMIP Route Management */
  HM_IP_ROUTE_MANAGEMENT   (0x03),
  /** HMIP MAC Control */
  HM_IP_MAC_CONTROL        (0x04),
  /** Empty String */
  EMPTY_STRING             (0x05),
  /** General ICMP */
  GENERAL_ICMP             (0x06),
  /** General UDP Compressed */
  GENERAL_UDP_COMPRESSED   (0x07),
  /** General TCP Compressed */
  GENERAL_TCP_COMPRESSED   (0x08),
  /** General IP */
  GENERAL_IP               (0x09),
  /** HMIP Backbone Control */
  HM_IP_BACKBONE_CONTROL   (0x0A);

  /**
   * Written into the upper 4 bits of MAC header byte 1, so every value must stay at most 0x0F.
   */
  private final byte value;

  private FrameContentType(int value) {
    this.value = (byte)value;
  }

  public byte getValue(){
    return value;
  }

  public static FrameContentType getByValue(int value) throws InvalidEnumValueException{
    for (FrameContentType contentType : FrameContentType.values()){
      // Callers pass the 4 bit field as 0 to 15; the values 0x0B to 0x0F have no constant and
      // throw.
      if (contentType.getValue() == value){
        return contentType;
      }
    }
    throw new InvalidEnumValueException("Unknown Frame Content Type 0x" + Integer.toHexString(value).toUpperCase());
  }
}
