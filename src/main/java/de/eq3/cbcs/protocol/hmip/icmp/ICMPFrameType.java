package de.eq3.cbcs.protocol.hmip.icmp;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/** The type of a compressed ICMP frame (the ICMPv6 message types). */
public enum ICMPFrameType {
  /** the destination of a routed frame could not be reached */
  DESTINATION_UNREACHABLE (1),
  /** the frame was too big for a hop */
  PACKET_TOO_BIG          (2),
  /** the hop limit of the frame ran out */
  TIME_EXCEEDED           (3),
  /** a header field could not be processed */
  PARAMETER_PROBLEM       (4),
  /** echo request */
  ECHO_REQUEST            (128),
  /** echo reply */
  ECHO_REPLY              (129);

  private final byte value;

  private ICMPFrameType(int value) {
    // 128 and 129 do not fit a signed byte and are stored as -128 and -127.
    this.value = (byte)value;
  }

  public byte getValue(){
    return value;
  }

  public static ICMPFrameType getByValue(int value) throws InvalidEnumValueException{
    for (ICMPFrameType type : ICMPFrameType.values()){
      // The argument is cast to byte as well, so both 128 and a raw data byte 0x80 (-128) find
      // ECHO_REQUEST.
      if (type.getValue() == (byte)value){
        return type;
      }
    }
    // Masked so the message shows the unsigned type, e.g. 200 rather than -56.
    throw new InvalidEnumValueException("Unknown ICMP Frame Type " + (value & 0xff));
  }
}
