package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;

/** One entry of a routing table response (8 bytes):
 * <pre>
 * byte 0-2   destination address
 * byte 3-5   next hop address on the way to the destination
 * byte 6     hop count
 * byte 7     link quality of the route
 * </pre>
 */
public class RoutingTableResponse {
  public static final int LENGTH = 8;

  private byte[] destination;
  private byte[] nextHop;
  private int hopCount;
  private int linkQuality;

  public RoutingTableResponse() {
  }

  public RoutingTableResponse(byte[] destination, byte[] nextHop, int hopCount, int linkQuality) {
    this.destination = destination;
    this.nextHop = nextHop;
    this.hopCount = hopCount;
    this.linkQuality = linkQuality;
  }

  public byte[] getDestination() {
    return destination;
  }

  public byte[] getNextHop() {
    return nextHop;
  }

  public int getHopCount() {
    return hopCount;
  }

  public int getLinkQuality() {
    return linkQuality;
  }

  /** parses the entry that starts at index
   * @return the index behind the entry
   * @throws IndexOutOfBoundsException if the payload ends within the entry
   */
  public int parseRoutingTableResponse(byte[] payload, int index) {
    // copyOfRange alone would pad a short payload with zeros; it is the reads of bytes 6 and 7
    // that throw when an entry is cut off.
    destination = Arrays.copyOfRange(payload, index, index + 3);
    nextHop = Arrays.copyOfRange(payload, index + 3, index + 6);
    // Masked so both counts read as 0 to 255.
    hopCount = payload[index + 6] & 0xff;
    linkQuality = payload[index + 7] & 0xff;
    // An entry at index 8 returns 16, the start of the next entry.
    return index + LENGTH;
  }

  /** returns the 8 serialized bytes of the entry */
  public byte[] getPayload() throws InvalidParameterLengthException {
    // Both addresses must be exactly 3 bytes and are checked before anything is copied.
    ByteArrayUtils.validateParameterLength(destination, 3, "destination");
    ByteArrayUtils.validateParameterLength(nextHop, 3, "nextHop");
    byte[] payload = new byte[LENGTH];
    System.arraycopy(destination, 0, payload, 0, 3);
    System.arraycopy(nextHop, 0, payload, 3, 3);
    // The cast keeps the low 8 bits, so 256 would be written as 0.
    payload[6] = (byte)hopCount;
    payload[7] = (byte)linkQuality;
    return payload;
  }

  @Override
  public String toString() {
    return String.format("RoutingTableResponse [destination=%s, nextHop=%s, hopCount=%d, linkQuality=%d]",
        ByteArrayUtils.getHexString(destination), ByteArrayUtils.getHexString(nextHop), hopCount, linkQuality);
  }
}
