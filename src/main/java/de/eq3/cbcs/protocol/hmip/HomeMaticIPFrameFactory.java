package de.eq3.cbcs.protocol.hmip;

import de.eq3.cbcs.protocol.hmip.application.ApplicationFrame;
import de.eq3.cbcs.protocol.hmip.application.ApplicationHeader;
import de.eq3.cbcs.protocol.hmip.application.ServiceFrame;
import de.eq3.cbcs.protocol.hmip.application.ServiceType;
import de.eq3.cbcs.protocol.hmip.application.StatusFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPFrame;
import de.eq3.cbcs.protocol.hmip.icmp.ICMPHeader;
import de.eq3.cbcs.protocol.hmip.mac.MacFrame;
import de.eq3.cbcs.protocol.hmip.mac.MacHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementCommandType;
import de.eq3.cbcs.protocol.hmip.routemanagement.RouteManagementHeader;
import de.eq3.cbcs.protocol.hmip.routemanagement.RoutingTableResponseFrame;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;

/**
 * Turns raw HomeMatic IP frame data into frame objects and builds the frames the server sends.
 */
public class HomeMaticIPFrameFactory {

  /**
   * Only static methods, so there are no instances.
   */
  private HomeMaticIPFrameFactory() {
  }

  /** parses raw frame data: the MAC header, the header of the layer its frame content type names, and the payload
   * @param data is the raw frame
   * @return the frame: a service, status or other application frame, a routing table response or other route
   * management frame, an ICMP frame, or a plain MAC frame for the other content types
   * @throws InvalidEnumValueException if a value in the data matches no known type
   * @throws InvalidParameterLengthException if the data is too short for its headers or payload
   */
  public static IHomeMaticIPFrame parseFrameData(byte[] data) throws InvalidEnumValueException, InvalidParameterLengthException {
    MacHeader macHeader = new MacHeader();
    // index is the offset behind the MAC header. Each branch moves it behind its own header, so
    // the payload copy starts at the right byte.
    int index = macHeader.parseBytes(data);
    MacFrame frame;
    switch (macHeader.getFrameContentType()) {
    case HM_IP_APPLICATION:
      ApplicationHeader applicationHeader = new ApplicationHeader(macHeader);
      // Reads the 2 application header bytes. An unknown 4 bit type throws
      // InvalidEnumValueException before any frame is built.
      index = applicationHeader.parseAdditionalHeaderBytes(data, index);
      switch (applicationHeader.getFrameType()) {
      case HMIP_APP_SERVICE:
        frame = new ServiceFrame(applicationHeader);
        break;
      case HMIP_APP_STATUS:
        frame = new StatusFrame(applicationHeader);
        break;
      default:
        // Other application types keep the generic frame, whose type still comes from the header.
        frame = new ApplicationFrame(applicationHeader);
      }
      break;
    case HM_IP_ROUTE_MANAGEMENT:
      RouteManagementHeader routeManagementHeader = new RouteManagementHeader(macHeader);
      // The route management header needs one byte behind the MAC header, and that is checked
      // before it is parsed.
      if (index + 1 > data.length) {
        throw new InvalidParameterLengthException("The route management header must be 1 byte long");
      }
      index = routeManagementHeader.parseAdditionalHeaderBytes(data, index);
      if (routeManagementHeader.getFrameType() == RouteManagementCommandType.ROUTING_TABLE_RESPONSE) {
        frame = new RoutingTableResponseFrame(routeManagementHeader);
      } else {
        // Other route management commands become MAC frames reported as HMIP_RM_COMMAND, so
        // callers can tell them from other content types.
        frame = new MacFrame(routeManagementHeader) {
          @Override
          public HomeMaticIPFrameType getFrameType() {
            return HomeMaticIPFrameType.HMIP_RM_COMMAND;
          }
        };
      }
      break;
    case COMPRESSED_ICMP:
      ICMPHeader icmpHeader = new ICMPHeader(macHeader);
      index = icmpHeader.parseAdditionalHeaderBytes(data, index);
      frame = new ICMPFrame(icmpHeader);
      break;
    default:
      // Other content types keep only the MAC header, and the rest of the data becomes the payload
      // unparsed.
      frame = new MacFrame(macHeader);
    }
    // The payload is everything behind the parsed headers and may be empty. A ServiceFrame throws
    // on an empty one.
    frame.setPayload(Arrays.copyOfRange(data, index, data.length));
    return frame;
  }

  /** builds a single hop service frame
   * @param source is the 3 byte address of the sender
   * @param destination is the 3 byte address of the device
   * @param answerRequested asks the device to answer
   * @param applicationSequencenumber is the application sequence number
   * @param serviceType is the service
   * @param serviceData is the data of the service
   */
  public static ServiceFrame createServiceFrame(byte[] source, byte[] destination, boolean answerRequested,
      byte applicationSequencenumber, ServiceType serviceType, byte[] serviceData) {
    // The header constructor sets the MAC content type to HM_IP_APPLICATION.
    ApplicationHeader header = new ApplicationHeader(source, destination, HomeMaticIPFrameType.HMIP_APP_SERVICE,
        answerRequested, applicationSequencenumber);
    return new ServiceFrame(header, serviceType, serviceData);
  }
}
