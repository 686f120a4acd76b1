/*
 * Extends legacy notification handling so that device test result reports are also recorded and
 * forwarded. The superclass handles each notification first. A REPORT_DEVICE_TEST_RESULT payload
 * is then turned into a hex string and stored per device ID in a shared local map. It is also sent
 * as a simple OEM event to every registered backend client that is not dead, and the interface IDs
 * of dead clients are appended to the caller's list. start must have run before notifications
 * arrive, because it binds the map.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.contract.WaitForCondition;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceRawApplicationFrameNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;

import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.util.List;

@WaitForCondition(value = { "connector.open" })
public class ExtendedLegacyNotificationHandler extends LegacyNotificationHandler {

  private LocalMap<String, String> deviceLastTestResult;

  @Override
  public void start() throws Exception {
    super.start();
    // The map is Vert.x shared local data, so code in the same Vert.x instance that opens this
    // name sees the latest hex payload per device. A newer report for the same device overwrites
    // the older one.
    deviceLastTestResult = vertx.sharedData().getLocalMap("device.last.oem.container");
  }

  /**
   * Handle each notification message type.
   *
   * @param message
   *          the request message that contains the information about the kind of notification.
   * @param notificationDTO
   *          the notification data that will be sent via the xmlrpc protocol.
   * @param deadBackends
   *          the list of backends that does not respond anymore.
   */
  @Override
  protected void handleOtherNotification(Message<JsonObject> message, INotificationDTO notificationDTO,
      List<String> deadBackends) {
    // The superclass runs first for every type; only the test result type gets extra handling
    // here, and all others fall to the empty default.
    super.handleOtherNotification(message, notificationDTO,deadBackends);

    DeviceRawApplicationFrameNotificationDTO deviceTestResultNotificationDTO = null;
    switch (notificationDTO.getNotificationType()) {
      case REPORT_DEVICE_TEST_RESULT:
        // The cast relies on this notification type always carrying a raw application frame DTO;
        // any other class would throw ClassCastException here.
        deviceTestResultNotificationDTO = (DeviceRawApplicationFrameNotificationDTO) notificationDTO;
        String oemDataHexString = ByteArrayUtils.getHexString(deviceTestResultNotificationDTO.getApplicationFramePayloadRaw());
        // The payload is stored before forwarding, so the map holds it even when no backend client
        // is alive.
        deviceLastTestResult.put(deviceTestResultNotificationDTO.getDeviceId(), oemDataHexString);
        handleTestResultEvent(deviceTestResultNotificationDTO, deadBackends,oemDataHexString);
        break;

      default:
        break;
    }

  }

  private void handleTestResultEvent(DeviceRawApplicationFrameNotificationDTO notificationDTO, List<String> deadBackends, String oemDataHexString) {
  
  // notify backend..
    for (String interfaceID : backendClients.keySet()) {
      LegacyBackendClient client = backendClients.get(interfaceID);
      // A dead client gets no event; its ID is only collected into deadBackends, and the map is
      // not changed in this loop.
      if (isClientDead(client)) {
        deadBackends.add(interfaceID);
      }
      else {
        JsonObject data = new JsonObject();
        data.put("INTERFACE_ID", interfaceID);
        data.put("NOTIFICATION_TYPE", "SIMPLE_EVENT");
        // The event is addressed to channel 0 of the reporting device.
        data.put("device.id", DeviceUtil.getChannelAddress(notificationDTO.getDeviceId(), 0));
        data.put("device.parameter.name", "OEM" );
        data.put("device.parameter.value", oemDataHexString);

        // send, unlike publish, delivers each message to only one consumer of the queue address.
        vertx.eventBus().send("QUEUE_LEGACY_BACKEND_NOTIFICATION", data);
      }
    }
  }
}
