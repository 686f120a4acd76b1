package de.eq3.cbcs.protocol.hmip.mac;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/** Tells which IP addresses follow a header (4 bit): none for a single hop, else the IP destination and/or
 * source of a routed frame, each a 3 byte HomeMatic IP address, a 16 byte IPv6 or a 4 byte IPv4 address.
 * The destination comes first.
 */
public enum IPAddressExtensionControl {
  /** no IP addresses */
  SINGLE_HOP        (0x00, 0, 0),
  /** first hop of a routed frame: IP destination */
  FIRST_ROUTED      (0x01, 3, 0),
  /** frame in the path: IP destination and source */
  IN_PATH           (0x02, 3, 3),
  /** last hop of a routed frame: IP source */
  LAST_ROUTED       (0x03, 0, 3),
  /** first hop to an IPv6 destination */
  FIRST_ROUTED_IP6  (0x04, 16, 0),
  /** in the path to an IPv6 destination */
  IN_PATH_TO_IP6    (0x05, 16, 3),
  /** in the path from an IPv6 source */
  IN_PATH_FROM_IP6  (0x06, 3, 16),
  /** last hop from an IPv6 source */
  LAST_ROUTED_IP6   (0x07, 0, 16),
  /** first hop to an IPv4 destination */
  FIRST_ROUTED_IP4  (0x08, 4, 0),
  /** in the path to an IPv4 destination */
  IN_PATH_TO_IP4    (0x09, 4, 3),
  /** in the path from an IPv4 source */
  IN_PATH_FROM_IP4  (0x0A, 3, 4),
  /** last hop from an IPv4 source */
  LAST_ROUTED_IP4   (0x0B, 0, 4);

  private final byte value;
  private final int destinationLength;
  private final int sourceLength;

  /**
   * Lengths in bytes: 3 for a HomeMatic IP address, 16 for IPv6, 4 for IPv4, 0 when the address is
   * absent.
   */
  private IPAddressExtensionControl(int value, int destinationLength, int sourceLength) {
    this.value = (byte)value;
    this.destinationLength = destinationLength;
    this.sourceLength = sourceLength;
  }

  public byte getValue(){
    return value;
  }

  /** length of the IP destination address that follows, 0 if there is none */
  public int getDestinationLength(){
    return destinationLength;
  }

  /** length of the IP source address that follows, 0 if there is none */
  public int getSourceLength(){
    return sourceLength;
  }

  public static IPAddressExtensionControl getByValue(int value) throws InvalidEnumValueException{
    for (IPAddressExtensionControl control : IPAddressExtensionControl.values()){
      // The value is the lower 4 bits of MAC header byte 1; 0x0C to 0x0F have no constant and
      // throw.
      if (control.getValue() == value){
        return control;
      }
    }
    throw new InvalidEnumValueException("Unknown IP Address Extension Control " + value);
  }
}
