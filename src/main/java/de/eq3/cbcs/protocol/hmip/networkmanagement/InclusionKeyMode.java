package de.eq3.cbcs.protocol.hmip.networkmanagement;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/** The key a device is included with into the network (whitelist KEY_MODE "DEFAULT" or "LOCAL").
 * <p>
 * The value 0 is not used: persistence writes it when a device has no inclusion metadata.
 */
public enum InclusionKeyMode {
  /** the device is included with the default key */
  VIA_DEFAULT_KEY          (0x01),
  /** the device is included with its device local key */
  VIA_DEVICE_LOCAL_KEY     (0x02);

  private final byte value;

  private InclusionKeyMode(int value) {
    this.value = (byte)value;
  }

  public static InclusionKeyMode getByValue(int value) throws InvalidEnumValueException{
    for (InclusionKeyMode mode : InclusionKeyMode.values()){
      // There is no constant for 0, so the value persistence writes for missing metadata throws
      // here.
      if (mode.getValue() == value){
        return mode;
      }
    }
    throw new InvalidEnumValueException("Unknown Inclusion Key Mode " + value);
  }

  public byte getValue(){
    return value;
  }
}
