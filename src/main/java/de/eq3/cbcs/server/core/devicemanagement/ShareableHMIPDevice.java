/*
 * An HMIPDevice that implements the Vert.x Shareable marker, so its instances can be kept in
 * Vert.x local shared maps. Both constructors pass their arguments straight to HMIPDevice.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import io.vertx.core.shareddata.Shareable;

public class ShareableHMIPDevice extends HMIPDevice implements Shareable {

  public ShareableHMIPDevice(String sgtin, HMIPDeviceDescription deviceDescription, String address, DeviceType deviceType) {
    super(sgtin, deviceDescription, address, deviceType);
  }

  /**
   * Use this variant when firmware version, security and telegram counters and listener mode are
   * already known. It forwards them unchanged.
   */
  public ShareableHMIPDevice(String sgtin,
                             HMIPDeviceDescription deviceDescription,
                             String address,
                             int firmwareVersion,
                             int securityCounter,
                             byte telegramCounter,
                             ListenerMode rxModes,
                             DeviceType deviceType) {
    super(sgtin, deviceDescription, address, firmwareVersion, securityCounter, telegramCounter, rxModes, deviceType);
  }

}
