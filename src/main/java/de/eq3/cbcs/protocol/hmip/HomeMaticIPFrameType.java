package de.eq3.cbcs.protocol.hmip;

/** The type of a HomeMatic IP frame.
 * <p>
 * The application frame types carry the 4 bit code of the application header; the others are told apart by the
 * frame content type of the MAC header and the header of their layer.
 */
public enum HomeMaticIPFrameType {
  /** answer (ACK/NACK) to an application request */
  HMIP_APP_ANSWER                                (0x00),
  /** status of a channel */
  HMIP_APP_STATUS                                (0x01),
  /** request for the status of a channel */
  HMIP_APP_STATUS_REQUEST                        (0x02),
  /** service frame, see ServiceType */
  HMIP_APP_SERVICE                               (0x03),
  /** direct execution command */
  HMIP_APP_DIRECT_EXECUTION_COMMAND              (0x04),
  /** level command */
  HMIP_APP_LEVEL_COMMAND                         (0x05),
  /** unconditional switch command */
  HMIP_APP_UNCONDITIONAL_SWITCH_COMMAND          (0x06),
  /** conditional switch command */
  HMIP_APP_CONDITIONAL_SWITCH_COMMAND            (0x07),
  /** configuration: start parameter setting */
  HMIP_APP_CONFIGURATION_START_PARAMETER_SETTING (0x08),
  /** configuration: create link */
  HMIP_APP_CONFIGURATION_CREATE_LINK             (0x09),
  /** configuration: remove link */
  HMIP_APP_CONFIGURATION_REMOVE_LINK             (0x0A),
  /** route management: routing table response */
  HMIP_RM_ROUTING_TABLE_RESPONSE                 (-1),
  /** route management: any other command */
  HMIP_RM_COMMAND                                (-1),
  /** compressed ICMP frame */
  HMIP_ICMP                                      (-1),
  /** a frame of another content type (network management, MAC control, ...) */
  HMIP_MAC_FRAME                                 (-1);

  /**
   * -1 marks types that have no code in an application header.
   */
  private final int applicationFrameTypeValue;

  private HomeMaticIPFrameType(int applicationFrameTypeValue) {
    this.applicationFrameTypeValue = applicationFrameTypeValue;
  }

  /** returns the code in the application header, -1 for types that are no application frames */
  public int getApplicationFrameTypeValue() {
    return applicationFrameTypeValue;
  }

  /** returns the application frame type of the 4 bit code in an application header */
  public static HomeMaticIPFrameType getApplicationFrameType(int value) throws InvalidEnumValueException {
    for (HomeMaticIPFrameType type : HomeMaticIPFrameType.values()) {
      // The >= 0 test keeps the -1 types from matching a value of -1. Several share -1, so they
      // cannot be looked up by value.
      if (type.applicationFrameTypeValue >= 0 && type.applicationFrameTypeValue == value) {
        return type;
      }
    }
    // Codes 0x0B..0x0F have no constant and throw.
    throw new InvalidEnumValueException("Unknown Application Frame Type " + value);
  }
}
