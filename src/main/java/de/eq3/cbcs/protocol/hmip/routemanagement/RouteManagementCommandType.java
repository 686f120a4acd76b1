package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/** The command of a route management frame (lower 3 bits of the route management header byte). */
public enum RouteManagementCommandType {
  /** asks a router for its routing table */
  ROUTING_TABLE_REQUEST   (0x00),
  /** a part of the routing table, see RoutingTableResponseFrame */
  ROUTING_TABLE_RESPONSE  (0x01);

  private final byte value;

  private RouteManagementCommandType(int value) {
    // Only the lower 3 bits of the header byte carry the command, so values must stay within 0 to
    // 7.
    this.value = (byte)value;
  }

  public byte getValue(){
    return value;
  }

  /**
   * Only 0 and 1 are known; 2 to 7 throw.
   */
  public static RouteManagementCommandType getByValue(int value) throws InvalidEnumValueException{
    for (RouteManagementCommandType type : RouteManagementCommandType.values()){
      if (type.getValue() == value){
        return type;
      }
    }
    throw new InvalidEnumValueException("Unknown Route Management Command Type " + value);
  }
}
