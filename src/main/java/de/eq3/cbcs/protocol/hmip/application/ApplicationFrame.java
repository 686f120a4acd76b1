package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.HomeMaticIPFrameType;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;

/** A HomeMatic IP application frame; its type is the one of its application header. Frames whose payload the
 * server reads (service, status) extend it.
 */
public class ApplicationFrame extends MacFrame {

  public ApplicationFrame(ApplicationHeader header) {
    super(header);
  }

  @Override
  public ApplicationHeader getHeader() {
    // The cast holds because the only constructor takes an ApplicationHeader.
    return (ApplicationHeader)super.getHeader();
  }

  @Override
  public HomeMaticIPFrameType getFrameType() {
    // The type comes from the header, so both parsing and building set it there.
    return getHeader().getFrameType();
  }
}
