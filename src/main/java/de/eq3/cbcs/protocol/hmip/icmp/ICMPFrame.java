package de.eq3.cbcs.protocol.hmip.icmp;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;

/** A compressed ICMP frame (ICMP without application layer); its payload is the message body as received. */
public class ICMPFrame extends MacFrame {

  public ICMPFrame(ICMPHeader header) {
    super(header);
  }

  @Override
  public ICMPHeader getHeader() {
    // The cast holds because the only constructor takes an ICMPHeader.
    return (ICMPHeader)super.getHeader();
  }

  @Override
  public HomeMaticIPFrameType getFrameType() {
    // Payload handling is inherited unchanged from MacFrame.
    return HomeMaticIPFrameType.HMIP_ICMP;
  }
}
