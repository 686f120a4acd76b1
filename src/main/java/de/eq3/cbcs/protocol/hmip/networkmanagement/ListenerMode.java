package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/** Defines the different modes that can be set in a device using the command 'setListenerMode'.
 * <p>
 * Some Listener modes do not make sense to be SET in a device.
 */
public enum ListenerMode {
  /** Permanent listener; as long as the communication partner is awake in backbone mode, it should be a
   * communication partner with all feature available, like any other central unit
   */
  PERMANENT_LISTENER                      (0x00),
  /** Single burst listener */
  SINGLE_BURST_LISTENER                   (0x01),
  TRIPLE_BURST_LISTENER                   (0x03),
  /** Event listener */
  EVENT_LISTENER                          (0x04),
  /** Event listener with power save */
  EVENT_LISTENER_WITH_POWER_SAVE          (0x05),
  /** Cyclic listener */
  CYCLIC_LISTENER                         (0x08),
  /** Mix between cyclic and single burst */
  CYCLIC_AND_SINGLE_BURST_LISTENER        (0x09),
  /** Mix between cyclic and triple burst */
  CYCLIC_AND_TRIPLE_BURST_LISTENER        (0x0B),
  /** Wired permanent listener */
  PERMANENT_LISTENER_WIRED                (0x0C);

  private final byte value;

  /** private constructor to enforce static creation */
  private ListenerMode(int value) {
    this.value = (byte)value;
  }

  /**
   * Only the low 4 bits of value are compared, so higher bits are ignored: 0x13 becomes 0x03 and
   * gives TRIPLE_BURST_LISTENER. A nibble with no matching constant (for example 0x02) throws
   * InvalidEnumValueException.
   */
  public static ListenerMode getByValue(int value) throws InvalidEnumValueException{
    byte valueAsByte =(byte) (0x0F & value);   //calculate byte assuming that one value is only 4 bit
    for (ListenerMode mode : ListenerMode.values()){
      if (mode.getValue() == valueAsByte){
        return mode;
      }
    }
    throw new InvalidEnumValueException("Unknown Listener Mode");
  }

  /** returns the value to be used in commands to the device if the listener mode is set */
  public byte getValue(){
    return value;
  }

  /** checks if the Listener mode is one of the types that are non permanent */
  public boolean isNonPermanentListener(){
    if (this.equals(CYCLIC_LISTENER)){
      return true;
    }
    if (this.equals(EVENT_LISTENER)){
      return true;
    }
    if (this.equals(EVENT_LISTENER_WITH_POWER_SAVE)){
      return true;
    }
    return false;
  }

  /**
   * True for the pure cyclic mode and both cyclic/burst mixes.
   */
  public boolean isCyclicListener(){
    if (this.equals(CYCLIC_LISTENER) || this.equals(CYCLIC_AND_SINGLE_BURST_LISTENER) || this.equals(CYCLIC_AND_TRIPLE_BURST_LISTENER)){
      return true;
    }
    return false;
  }
}
