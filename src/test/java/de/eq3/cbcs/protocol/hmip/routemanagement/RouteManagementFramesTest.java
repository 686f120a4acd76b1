/*
 * Round-trips route-management data: a bare RouteManagementHeader through its own parseBytes, and
 * a RoutingTableResponseFrame with two entries through HomeMaticIPFrameFactory.parseFrameData,
 * which must recognise it as a routing-table response. Both check that re-serialising the parsed
 * result gives back the original bytes.
 */
package de.eq3.cbcs.protocol.hmip.routemanagement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameFactory;
import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.IHomeMaticIPFrame;
import de.eq3.cbcs.protocol.hmip.mac.FrameContentType;
import de.eq3.cbcs.util.core.ByteArrayUtils;

import java.util.Arrays;
import org.junit.Test;

public class RouteManagementFramesTest {
  private static final byte[] SOURCE = {0x01, 0x02, 0x03};
  private static final byte[] DESTINATION = {0x0A, 0x0B, 0x0C};

  @Test
  public void routeManagementHeaderRoundTrip() throws Exception {
    RouteManagementHeader header = new RouteManagementHeader(SOURCE, DESTINATION, RouteManagementCommandType.ROUTING_TABLE_REQUEST);
    header.setProtocolVersion((byte)0x15);
    byte[] raw = ByteArrayUtils.getUsedData(header.getRawHeaderData());
    // The protocol version sits in the last header byte shifted left by three: 0x15 << 3 is 0xA8,
    // compared as a byte.
    assertEquals((byte)(0x15 << 3), raw[raw.length - 1]);

    RouteManagementHeader parsed = new RouteManagementHeader();
    // parseBytes returns the number of bytes consumed, which must be the whole header.
    assertEquals(raw.length, parsed.parseBytes(raw));
    assertEquals(FrameContentType.HM_IP_ROUTE_MANAGEMENT, parsed.getFrameContentType());
    assertEquals(RouteManagementCommandType.ROUTING_TABLE_REQUEST, parsed.getFrameType());
    assertEquals(0x15, parsed.getProtocolVersion());
    assertArrayEquals(SOURCE, parsed.getSource());
    assertArrayEquals(DESTINATION, parsed.getDestination());
    assertArrayEquals(raw, ByteArrayUtils.getUsedData(parsed.getRawHeaderData()));
  }

  @Test
  public void routingTableResponseRoundTrip() throws Exception {
    RoutingTableResponseFrame frame = new RoutingTableResponseFrame(
        new RouteManagementHeader(SOURCE, DESTINATION, RouteManagementCommandType.ROUTING_TABLE_RESPONSE));
    // 0x2A5 is 677, above one byte, so the frame counter must keep its bits beyond the lowest
    // eight.
    frame.setFrameCounter(0x2A5);
    frame.setLastFrame(true);
    // Arguments are destination, next hop, hop count and link quality, as the getters below
    // confirm for the second entry.
    frame.setRouteResponses(Arrays.asList(new RoutingTableResponse(new byte[] {0x11, 0x12, 0x13}, SOURCE, 2, 200),
        new RoutingTableResponse(new byte[] {0x21, 0x22, 0x23}, DESTINATION, 1, 90)));
    byte[] raw = ByteArrayUtils.getUsedData(frame.getRawFrameData());

    IHomeMaticIPFrame parsed = HomeMaticIPFrameFactory.parseFrameData(raw);
    assertEquals(HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_RESPONSE, parsed.getFrameType());
    RoutingTableResponseFrame response = (RoutingTableResponseFrame)parsed;
    assertEquals(0x2A5, response.getFrameCounter());
    assertTrue(response.isLastFrame());
    assertEquals(2, response.getRouteResponses().size());
    RoutingTableResponse second = response.getRouteResponses().get(1);
    assertArrayEquals(new byte[] {0x21, 0x22, 0x23}, second.getDestination());
    assertArrayEquals(DESTINATION, second.getNextHop());
    assertEquals(1, second.getHopCount());
    // Link quality 90, and 200 for the first entry: 200 lies above 127 and must come back as 200,
    // not a negative byte value.
    assertEquals(90, second.getLinkQuality());
    assertEquals(200, response.getRouteResponses().get(0).getLinkQuality());
    // The parsed frame must serialise back to the original bytes.
    assertArrayEquals(raw, ByteArrayUtils.getUsedData(parsed.getRawFrameData()));
  }
}
