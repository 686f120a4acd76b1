/*
 * Keeps an application service frame's payload as a service type plus its data: setPayload, called
 * by HomeMaticIPFrameFactory.parseFrameData after the headers are read, splits byte 0 off as the
 * ServiceType, and getPayload joins the two again for sending.
 */
package de.eq3.cbcs.protocol.hmip.application;

import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;

import java.util.Arrays;

/** An application service frame. Payload: byte 0 the service type, then the service data. */
public class ServiceFrame extends ApplicationFrame {
  private ServiceType serviceType;
  /**
   * Starts empty, so a frame carrying only a service type gives a one byte payload.
   */
  private byte[] serviceData = new byte[0];

  public ServiceFrame(ApplicationHeader header) {
    super(header);
  }

  public ServiceFrame(ApplicationHeader header, ServiceType serviceType, byte[] serviceData) {
    super(header);
    this.serviceType = serviceType;
    this.serviceData = serviceData;
  }

  public ServiceType getServiceType() {
    return serviceType;
  }

  public byte[] getServiceData() {
    return serviceData;
  }

  @Override
  public byte[] getPayload() {
    // Example: 3 bytes of service data give a 4 byte payload, with the type code at 0 and the data
    // at 1..3.
    byte[] payload = new byte[serviceData.length + 1];
    payload[0] = serviceType.getValue();
    System.arraycopy(serviceData, 0, payload, 1, serviceData.length);
    return payload;
  }

  @Override
  public void setPayload(byte[] payload) throws InvalidEnumValueException, InvalidParameterLengthException {
    // An empty payload has no type byte to read, so it is rejected before byte 0 is read.
    if (payload.length < 1) {
      throw new InvalidParameterLengthException("A service frame needs a service type");
    }
    serviceType = ServiceType.getByValue(payload[0]);
    serviceData = Arrays.copyOfRange(payload, 1, payload.length);
  }

  @Override
  public String toString() {
    return String.format("ServiceFrame [serviceType=%s] : %s", serviceType, getHeader());
  }
}
