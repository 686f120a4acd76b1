/*
 * Builds HomeMaticIP frames, serialises them, parses them back with
 * HomeMaticIPFrameFactory.parseFrameData and compares fields. It covers a service frame, a status
 * frame with an IP source extension, an ICMP frame with both address extensions, and a truncated
 * service frame that must be refused. roundTrip does the shared part and returns the parsed frame,
 * which each test casts to the class it expects.
 */
package de.eq3.cbcs.protocol.hmip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrameType;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.protocol.hmip.mac.IPAddressExtensionControl;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import org.junit.Test;

public class HomeMaticIPFrameFactoryTest {
  private static final byte[] SOURCE = {0x01, 0x02, 0x03};
  private static final byte[] DESTINATION = {0x0A, 0x0B, 0x0C};

  private static IHomeMaticIPFrame roundTrip(IHomeMaticIPFrame frame) throws Exception {
    // getUsedData is applied to both the built and the re-serialised frame so the two byte arrays
    // are compared alike.
    byte[] raw = ByteArrayUtils.getUsedData(frame.getRawFrameData());
    IHomeMaticIPFrame parsed = HomeMaticIPFrameFactory.parseFrameData(raw);
    // The parsed frame must serialise back to the same bytes, and keep the frame type and both MAC
    // addresses.
    assertArrayEquals(raw, ByteArrayUtils.getUsedData(parsed.getRawFrameData()));
    assertEquals(frame.getFrameType(), parsed.getFrameType());
    assertArrayEquals(SOURCE, parsed.getHeader().getSource());
    assertArrayEquals(DESTINATION, parsed.getHeader().getDestination());
    return parsed;
  }

  @Test
  public void serviceFrameRoundTrip() throws Exception {
    // Answer requested is true and the sequence number 0xC8 lies above 127, so it must survive as
    // a byte.
    ServiceFrame parsed = (ServiceFrame)roundTrip(HomeMaticIPFrameFactory.createServiceFrame(SOURCE, DESTINATION, true,
        (byte)0xC8, ServiceType.REBOOT, new byte[] {0x03}));
    assertEquals(HomeMaticIPFrameType.HMIP_APP_SERVICE, parsed.getFrameType());
    assertEquals(FrameContentType.HM_IP_APPLICATION, parsed.getHeader().getFrameContentType());
    assertEquals(ServiceType.REBOOT, parsed.getServiceType());
    assertArrayEquals(new byte[] {0x03}, parsed.getServiceData());
    // Both sides are bytes, so 0xC8 is compared as the same signed value, -56.
    assertEquals((byte)0xC8, parsed.getHeader().getApplicationSequencenumber());
    assertTrue(parsed.getHeader().isAnswerRequested());
  }

  @Test
  public void statusFrameRoundTrip() throws Exception {
    ApplicationHeader header = new ApplicationHeader(SOURCE, DESTINATION, HomeMaticIPFrameType.HMIP_APP_STATUS, false, (byte)7);
    // Only an IP source is set for LAST_ROUTED, and it must come back unchanged after parsing.
    header.setIpAddressExtensionControl(IPAddressExtensionControl.LAST_ROUTED);
    header.setIpSource(new byte[] {0x44, 0x55, 0x66});
    StatusFrame parsed = (StatusFrame)roundTrip(new StatusFrame(header, true, new byte[] {0x01, (byte)0xC8}));
    assertTrue(parsed.isPiggybackAppACK());
    assertArrayEquals(new byte[] {0x01, (byte)0xC8}, parsed.getStatusData());
    assertEquals(7, parsed.getHeader().getApplicationSequencenumber());
    // Answer requested was false in the constructor and must stay false.
    assertFalse(parsed.getHeader().isAnswerRequested());
    assertArrayEquals(new byte[] {0x44, 0x55, 0x66}, parsed.getHeader().getIpSource());
  }

  @Test
  public void icmpDestinationUnreachableRoundTrip() throws Exception {
    ICMPHeader header = new ICMPHeader(SOURCE, DESTINATION, ICMPFrameType.DESTINATION_UNREACHABLE, (byte)3);
    // IN_PATH carries both a destination and a source address here, and both are compared after
    // parsing.
    header.setIpAddressExtensionControl(IPAddressExtensionControl.IN_PATH);
    header.setIpDestination(new byte[] {0x21, 0x22, 0x23});
    header.setIpSource(new byte[] {0x31, 0x32, 0x33});
    ICMPFrame frame = new ICMPFrame(header);
    frame.setPayload(new byte[] {0x09, 0x08});
    ICMPFrame parsed = (ICMPFrame)roundTrip(frame);
    assertEquals(HomeMaticIPFrameType.HMIP_ICMP, parsed.getFrameType());
    assertEquals(ICMPFrameType.DESTINATION_UNREACHABLE, parsed.getHeader().getFrameType());
    assertEquals(3, parsed.getHeader().getCode());
    assertArrayEquals(new byte[] {0x31, 0x32, 0x33}, parsed.getHeader().getIpSource());
    assertArrayEquals(new byte[] {0x21, 0x22, 0x23}, parsed.getHeader().getIpDestination());
    assertArrayEquals(new byte[] {0x09, 0x08}, parsed.getPayload());
  }

  /**
   * The test passes only if parsing throws InvalidParameterLengthException.
   */
  @Test(expected = InvalidParameterLengthException.class)
  public void truncatedFrameIsRejected() throws Exception {
    byte[] raw = ByteArrayUtils.getUsedData(HomeMaticIPFrameFactory.createServiceFrame(SOURCE, DESTINATION, false,
        (byte)1, ServiceType.REBOOT, new byte[0]).getRawFrameData());
    // Only the first 9 bytes of an otherwise valid service frame with empty data are given to the
    // parser.
    HomeMaticIPFrameFactory.parseFrameData(java.util.Arrays.copyOf(raw, 9));
  }
}
