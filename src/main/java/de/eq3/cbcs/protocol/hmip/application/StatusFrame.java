/*
 * Converts between an application status frame and its payload bytes: getPayload builds a flags
 * byte followed by the status data, and setPayload splits received bytes back into the flag and
 * the data.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;

/** An application status frame. Payload: byte 0 bit 7 set when the status also acknowledges the request it answers
 * (piggyback application ACK), then the status data.
 */
public class StatusFrame extends ApplicationFrame {
  private static final byte PIGGYBACK_APP_ACK = (byte)0x80;

  private boolean piggybackAppACK;
  /**
   * Empty by default, so a frame built from a header alone serializes to the single flags byte.
   */
  private byte[] statusData = new byte[0];

  public StatusFrame(ApplicationHeader header) {
    super(header);
  }

  public StatusFrame(ApplicationHeader header, boolean piggybackAppACK, byte[] statusData) {
    super(header);
    this.piggybackAppACK = piggybackAppACK;
    this.statusData = statusData;
  }

  public boolean isPiggybackAppACK() {
    return piggybackAppACK;
  }

  public byte[] getStatusData() {
    return statusData;
  }

  @Override
  public byte[] getPayload() {
    byte[] payload = new byte[statusData.length + 1];
    // For example, the flag set with data {0x12, 0x34} gives {0x80, 0x12, 0x34}.
    payload[0] = piggybackAppACK ? PIGGYBACK_APP_ACK : 0;
    System.arraycopy(statusData, 0, payload, 1, statusData.length);
    return payload;
  }

  @Override
  public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
    if (payload.length < 1) {
      throw new InvalidParameterLengthException("A status frame needs its flags byte");
    }
    // Only bit 7 is read; the other bits of byte 0 are dropped and written back as 0 by
    // getPayload.
    piggybackAppACK = (payload[0] & PIGGYBACK_APP_ACK) != 0;
    statusData = Arrays.copyOfRange(payload, 1, payload.length);
  }

  @Override
  public String toString() {
    return String.format("StatusFrame [piggybackAppACK=%s] : %s", piggybackAppACK, getHeader());
  }
}
