package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.InterfaceInfo;
import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.server.core.backend.AccessPointNotFoundException;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.handler.InclusionTimeoutHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;

public class AccessPointUtil {

  private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointUtil.class);

  /**
   * Returns the first master access point in the set of connected access points.
   * 
   * @return the first access point that has no master
   * @throws AccessPointNotFoundException If no access point or no master access point is connected at the moment
   */
  public static IAccessPoint getFirstMasterAccessPoint(Vertx vertx) throws AccessPointNotFoundException {
    // Returns whichever access point without a master is met first while iterating the shared map
    // "devicemanagement.hmip.accesspoints". Every other public method here goes through this, so
    // all of them throw AccessPointNotFoundException when no such access point exists.
    LocalMap<String, ShareableHMIPAccessPoint> accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
    // An empty map fails here, before the loop runs.
    if (accessPointMap.size() < 1) {
      throw new AccessPointNotFoundException();
    }
    ShareableHMIPAccessPoint accessPoint = null;
    for (ShareableHMIPAccessPoint tempAccessPoint : accessPointMap.values()) {
      if (!tempAccessPoint.hasMaster()) {
        accessPoint = tempAccessPoint;
        break;
      }
    }
    // The map is not empty, but every access point in it reports a master.
    if (accessPoint == null) {
      logger.debug("SYSTEM: No master access point found");
      throw new AccessPointNotFoundException();
    }
    return accessPoint;
  }

  /**
   * Sets the inclusion mode. 1. If address is empty or null then the mode is InclusionMode.MODE_ALL. 2. If address is not null and not
   * empty the mode is InclusionMode.MODE_LIST and the address will be added to the list of allowed devices. 3. If on is FALSE the mode is OFF.
   * 
   * @param on The inclusion mode, on = true -> on ; on = false -> off
   * @param time The time to be on on in seconds. If the mode is off then the parameter is ignored.
   * @param address If mode is list the address of the allowed device
   * @throws AccessPointNotFoundException
   */
  public static void setInclusionMode(boolean on, Integer time, String address, Vertx vertx)
      throws AccessPointNotFoundException {
    // Whitelist entries are only added, never cleared here. An address entry is added only when on
    // is true and the address is non-empty.
    IAccessPoint accessPoint = getFirstMasterAccessPoint(vertx);
    // check if inclusion is turned on or off.
    if (on) {
      // check if whitelist is specified.
      if (address != null && !address.isEmpty()) {
        accessPoint.setInclusionMode(InclusionMode.MODE_LIST);
        accessPoint.addToInclusionWhiteList(address);
      }
      else {
        // no whitelist, so include all devices.
        accessPoint.setInclusionMode(InclusionMode.MODE_ALL);
      }
      // Cancel the old inclusion timer if a time is set and a timerid is known.
      if (accessPoint.getInclusionMode() != InclusionMode.MODE_OFF && accessPoint.getInclusionTimerID() != 0) {
        // Stops the previous timeout timer so that it cannot switch inclusion off before the new
        // period ends. A timer ID of 0 means no timer is known.
        vertx.cancelTimer(accessPoint.getInclusionTimerID());
      }
      // set new values
      long timeoutTimestamp = System.currentTimeMillis() + time.intValue() * 1000;
      // create a timer to set inclusion mode inactive after time seconds.
      long timerID = vertx.setTimer(time.intValue() * 1000, new InclusionTimeoutHandler(accessPoint, vertx));
      accessPoint.setInclusionTimeoutTimestamp(timeoutTimestamp);
      accessPoint.setInclusionTimerID(timerID);
    }
    else {
      // cancel a running timer
      if (accessPoint.getInclusionMode() != InclusionMode.MODE_OFF && accessPoint.getInclusionTimerID() != 0) {
        // The timer is cancelled before the mode becomes MODE_OFF, because after that the
        // condition above no longer matches.
        vertx.cancelTimer(accessPoint.getInclusionTimerID());
      }
      accessPoint.setInclusionMode(InclusionMode.MODE_OFF);
    }
  }

  /**
   * Sets the inclusion mode.
   * 
   * @param on The inclusion mode, on = true -> on ; on = false -> off
   * @param time The time to be on on in seconds. If the mode is off then the parameter is ignored.
   * @param whitelistValues The whitelist includes the list of devices that are allowed to pair. Each entry contains an ADDRESS and optionally a KEY_MODE
   *          (MASTER, LOCAL or DEFAULT) and a KEY. For LOCAL and DEFAULT the key must have 16 bytes. If this parameter is null or empty
   *          then all devices will be included
   * @throws AccessPointNotFoundException
   */
  public static void setInclusionMode(Boolean on, int time, RpcStruct[] whitelistValues, Vertx vertx)
      throws AccessPointNotFoundException {
    // Unlike the String variant, this one cancels the old timer before the mode is changed. It
    // skips the cancel when the mode was already MODE_OFF.
    IAccessPoint accessPoint = getFirstMasterAccessPoint(vertx);
    if (on) {
      // cancel a running timer
      if (accessPoint.getInclusionMode() != InclusionMode.MODE_OFF && accessPoint.getInclusionTimerID() != 0) {
        vertx.cancelTimer(accessPoint.getInclusionTimerID());
      }
      // check if whitelist is specified.
      if ((whitelistValues != null) && (whitelistValues.length != 0)) {
        accessPoint.setInclusionMode(InclusionMode.MODE_LIST);
        for (int i = 0; i < whitelistValues.length; i++) {
          RpcStruct singleWhiteListValue = whitelistValues[i];
          String address = (String) singleWhiteListValue.get("ADDRESS");
          if (address != null) {
            // Addresses are stored upper-cased, so the case used by the caller does not matter.
            address = address.toUpperCase();
          }
          String keyMode = (String) singleWhiteListValue.get("KEY_MODE");
          String key = (String) singleWhiteListValue.get("KEY");
          // A missing, empty or MASTER key mode, or a missing or empty key, whitelists the plain
          // address without key data.
          if (address != null && (keyMode == null || keyMode.equals("MASTER") || keyMode.isEmpty() || key == null
              || key.isEmpty())) {
            accessPoint.addToInclusionWhiteList(address);
          }
          else if (address != null) {
            byte[] keyBytes = ByteArrayUtils.getBytes(key);
            // LOCAL and DEFAULT are accepted only when the key decodes to exactly 16 bytes. Any
            // other combination logs the entry and skips it, and the remaining entries are still
            // processed.
            if (keyMode.equals("LOCAL") && keyBytes.length == 16) {
              InclusionMetadata inclusionData = new InclusionMetadata(address, InclusionKeyMode.VIA_DEVICE_LOCAL_KEY,
                  keyBytes);
              // The key is written to the log only when the property Legacy.LogLocalKey is set. It
              // defaults to false.
              if (ServiceProperties.getBool("Legacy.LogLocalKey", false)) {
                logger.info("Set LocalKey Inclusion:  SGTIN: " + inclusionData.getDeviceID() + "; key (KeyString): "
                    + ByteArrayUtils.convertBytesToKeysString(inclusionData.getInclusionKey()) + "; Key (HEX): "
                    + ByteArrayUtils.getHexString(inclusionData.getInclusionKey()));

              }
              accessPoint.addToInclusionWhiteList(inclusionData);
            }
            else if (keyMode.equals("DEFAULT") && keyBytes.length == 16) {
              // check if key is 16 bytes
              InclusionMetadata inclusionData = new InclusionMetadata(address, InclusionKeyMode.VIA_DEFAULT_KEY,
                  keyBytes);
              accessPoint.addToInclusionWhiteList(inclusionData);
            }
            else {

              logger.debug("The whitelist data is invalid for device: " + address + ". Either the inclusion mode ("
                  + keyMode + ") or the key has a invalid size");
            }

          }
          else {
            // An entry without ADDRESS is skipped. MODE_LIST stays set even if every entry was
            // skipped.
            logger.debug("The whitelist data is invalid, the address is empty.");
          }
        }
      }
      else {
        // no whitelist, so include all devices.
        accessPoint.setInclusionMode(InclusionMode.MODE_ALL);
      }
      // set new values
      long timeoutTimestamp = System.currentTimeMillis() + time * 1000;
      // create a timer to set inclusion mode inactive after time seconds.
      long timerID = vertx.setTimer(time * 1000, new InclusionTimeoutHandler(accessPoint, vertx));
      accessPoint.setInclusionTimeoutTimestamp(timeoutTimestamp);
      accessPoint.setInclusionTimerID(timerID);
    }
    else {
      // cancel a running timer
      if (accessPoint.getInclusionMode() != InclusionMode.MODE_OFF && accessPoint.getInclusionTimerID() != 0) {
        vertx.cancelTimer(accessPoint.getInclusionTimerID());
      }
      accessPoint.setInclusionMode(InclusionMode.MODE_OFF);
    }
  }

  /**
   * Gets the remaining time of the running inclusion mode. Is the mode not running it returns 0.
   * 
   * @return The remaining time where the inclusion mode is active in seconds. Time is rounded to the next lowest second, e.g. 199ms is rounded to 0 seconds
   * @throws AccessPointNotFoundException If no access point is found
   */
  public static int getInclusionMode(Vertx vertx) throws AccessPointNotFoundException {
    // Returns whole seconds, truncated: 1999 ms remaining gives 1, and 999 ms gives 0.
    IAccessPoint accessPoint = getFirstMasterAccessPoint(vertx);
    // get the endTime of the inclusion mode
    long inclusionTimestamp = accessPoint.getInclusionTimeoutTimestamp();
    long now = System.currentTimeMillis();
    // if the endtime is in the future and the inclusion mode is not MODE_OFF the mode is running. If the mode is not running return 0
    if ((inclusionTimestamp > now) && (accessPoint.getInclusionMode() != InclusionMode.MODE_OFF)) {
      return (int) ((inclusionTimestamp - now) / 1000);
    }
    else {
      // default value is 0
      return 0;
    }
  }

  /**
   * Gets information about all available interfaces. At the moment the information contains only one interface that represents the connected access point.
   * 
   * @return Information about all available interfaces.
   * @throws AccessPointNotFoundException
   */
  public static InterfaceInfo[] getInterfaceInfo(Vertx vertx) throws AccessPointNotFoundException {
    // Only one interface is ever reported: the master access point, marked as default and
    // connected.
    InterfaceInfo[] interfaces = new InterfaceInfo[1];
    IAccessPoint accessPoint = getFirstMasterAccessPoint(vertx);
    InterfaceInfo interfaceInfo = new InterfaceInfo();
    interfaceInfo.setAddress(accessPoint.getID());
    interfaceInfo.setDefaultInterface(true);
    interfaceInfo.setConnected(true);
    // Rounds half up for non-negative values: 12.5 becomes 13 and 12.4 becomes 12.
    interfaceInfo.setDutyCycle((int) (accessPoint.getDutyCycle() + 0.5));
    interfaceInfo.setType("HMIP_CCU2");
    interfaceInfo.setDescription("HMIP_CCU2 " + accessPoint.getID());
    interfaceInfo.setFirmwareVersion(accessPoint.getVersionInformation()
        .getCoprocessorApplicationVersionAsMajorMinorPatch());
    interfaces[0] = interfaceInfo;
    return interfaces;
  }

  /**
   * Sends a pong event.
   * 
   * @param callerID
   * @param requestID
   * @throws AccessPointNotFoundException
   */
  public static void sendPong(Vertx vertx, String callerID, int requestID)
      throws AccessPointNotFoundException {
    IAccessPoint accessPoint = getFirstMasterAccessPoint(vertx);
    HashMap<String, Object> pongData = new HashMap<String, Object>();
    pongData.put("PONG", callerID);
    // The pong is sent as a received-status notification from channel 0 of the access point. The
    // caller ID is the PONG value and the request ID is passed through.
    DeviceChannelValuesNotificationDTO notificationDTO = new DeviceChannelValuesNotificationDTO(
        accessPoint.getID(), "CENTRAL", 0, "legacy", requestID,
        BackendNotificationType.RECEIVED_STATUS_DATA, pongData);
    // publish delivers the notification to every consumer of the address, not just one.
    vertx.eventBus().publish("backend.notification.hmip",
        notificationDTO.toJson());
  }

}
