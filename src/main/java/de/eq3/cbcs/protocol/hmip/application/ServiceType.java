package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;

/** The service of a service frame (first payload byte). */
public enum ServiceType {
  /** reboot the device; the service data gives the reboot mode */
  REBOOT               (0x01),
  /** the device reports the status of a test */
  REPORT_TESTSTATUS    (0x02),
  /** the device reports the result of a test */
  REPORT_TEST_RESULT   (0x03),
  /** EMC test data */
  EMC_DATA             (0x04);

  private final byte value;

  private ServiceType(int value) {
    this.value = (byte)value;
  }

  public byte getValue(){
    return value;
  }

  /**
   * Only the service constants are searched; a value with no constant throws, and the message
   * prints the low byte as two hex digits in upper case.
   */
  public static ServiceType getByValue(int value) throws InvalidEnumValueException{
    for (ServiceType type : ServiceType.values()){
      // The stored byte is widened with its sign before the compare; all service values are below
      // 0x80, so they match the same positive int.
      if (type.getValue() == value){
        return type;
      }
    }
    throw new InvalidEnumValueException("Unknown Service Type 0x" + Integer.toHexString(value & 0xff).toUpperCase());
  }
}
