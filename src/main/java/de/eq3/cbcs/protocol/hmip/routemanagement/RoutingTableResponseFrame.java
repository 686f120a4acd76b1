/*
 * Reads and writes the payload of a routing table response frame. The payload starts with two
 * bytes: bit 7 of the first byte is the last-frame flag, and its low two bits plus the whole
 * second byte form a 10-bit frame counter. RoutingTableResponse entries follow. setPayload parses
 * a received payload into these fields, and generatePayload writes them back into a buffer, either
 * on its own for getPayload or after the header bytes for getRawFrameData.
 */
package de.eq3.cbcs.protocol.hmip.routemanagement;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RoutingTableResponseFrame extends MacFrame{
  private int frameCounter;            // !< 10 bit frame counter
  private boolean lastFrame;              // !< Flag to see if it is the last frame
  private List<RoutingTableResponse> routingTableResponses = new ArrayList<>();

  public RoutingTableResponseFrame(RouteManagementHeader header) {
    super(header);
  }

  public int getFrameCounter() {
    return frameCounter;
  }

  public void setFrameCounter(int frameCounter) {
    this.frameCounter = frameCounter;
  }

  public boolean isLastFrame() {
    return lastFrame;
  }

  public void setLastFrame(boolean lastFrame) {
    this.lastFrame = lastFrame;
  }

  public List<RoutingTableResponse> getRouteResponses() {
    return routingTableResponses;
  }
  public void setRouteResponses(List<RoutingTableResponse> routingTableResponses) {
    this.routingTableResponses = routingTableResponses;
  }

  @Override
  public byte[] getPayload() throws InvalidParameterLengthException {
    // The payload is written into a new 50-byte buffer, so the counter and all entries together
    // must fit in that space.
    return ByteArrayUtils.getUsedData(this.generatePayload(ByteBuffer.allocate(50)));
  }

  @Override
  public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException{
    int index=0;
    try{
      frameCounter  = (((payload[index]&0x03) << 8) | (0x00FF & payload[index+1]));
      lastFrame = (payload[index]&0x80)!=0;
      index+=2;
      // Each parsed entry is appended to the current list without clearing it first. The loop only
      // starts another entry while at least 8 bytes remain.
      while (index + 7 < payload.length) { //  one RoutingTableResponse is at least 8 bytes long, if less is left it should be paddings
        RoutingTableResponse routingTableResponse = new RoutingTableResponse();
        index = routingTableResponse.parseRoutingTableResponse(payload,index);
        routingTableResponses.add(routingTableResponse);
      }
    }catch(IndexOutOfBoundsException ex){
      // A payload shorter than two bytes, or an entry that runs past the end, ends up here as a
      // length error.
      throw new InvalidParameterLengthException("RoutingTableResponseFrame has invalid payload length",ex);
    }
  }

  @Override
  public ByteBuffer getRawFrameData() throws InvalidParameterLengthException{
    // The header bytes go in first, and the payload is then appended to the same buffer.
    ByteBuffer bb = this.getHeader().getRawHeaderData();
    return generatePayload(bb);
  }

  @Override
  public String toString() {
    return String.format("RoutingTableResponse : %s",getHeader());
  }

  @Override
  public HomeMaticIPFrameType getFrameType() {
    return HomeMaticIPFrameType.HMIP_RM_ROUTING_TABLE_RESPONSE;
  }

  public ByteBuffer generatePayload(ByteBuffer bb) throws InvalidParameterLengthException {
    byte temp = 0;

    if (lastFrame) {
      temp |= 0x80;
    }

    // For counter 517 with lastFrame set, this gives 0x80 | 0x02 = 0x82, which setPayload reads
    // back to the same values.
    temp |= frameCounter >> 8; // upper bits of the frame counter
    bb.put(temp);
    bb.put((byte)(frameCounter&0x00FF));             // lower byte of the frame counter
    for (RoutingTableResponse routingTableResponse : routingTableResponses) {
      bb.put(routingTableResponse.getPayload());
    }
    return bb;
  }
}
