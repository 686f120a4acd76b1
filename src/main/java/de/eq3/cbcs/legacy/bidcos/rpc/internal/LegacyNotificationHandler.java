/*
 * Ties the registry of backends to the stream of notifications. start registers three consumers:
 * the initializer address, whose commands run on a worker; the event queue, which makes the
 * blocking XML-RPC calls; and the notification address. It then asks the initializer to load the
 * saved interfaces. Each notification is decoded twice, first to learn its type and then as the
 * matching DTO. The notification becomes one queue message per live backend. Backends found dead
 * during that work are collected and then removed through the initializer.
 */
package de.eq3.cbcs.legacy.bidcos.rpc.internal;

import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.legacy.bidcos.rpc.objects.DeviceDescription;
import de.eq3.cbcs.legacy.communication.rpc.RpcException;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointCarrierSenseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDutyCycleNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointKeyPressNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointLiveUpdateNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BaseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.CentralDeviceCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceRawApplicationFrameNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceUpdateStateNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.INotificationDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Keeps the registered backends (shared map "legacy.clients", saved in the handler list file
 * {@code Persistence.Home/Legacy.HandlerListFile} by the {@link InterfaceInitializer} at {@link #INITIALIZER}) and
 * turns each notification on "backend.notification.hmip" into XML-RPC {@code event(interfaceId, address, key, value)}
 * calls to every live backend (address = device id:channel, or access point id:0):
 * <ul>
 * <li>RECEIVED_STATUS_DATA: device:channel, each value by its name (PONG arrives as CENTRAL:0 / PONG / caller id)</li>
 * <li>CENTRAL_DEVICE_COMMAND: device:channel, PRESS_SHORT or PRESS_LONG, true</li>
 * <li>DEVICE_UPDATE_STATE_CHANGED: device:0, UPDATE_STATE, the update state name</li>
 * <li>LIVE_UPDATE_STATE_CHANGED: device:0, LIVE_UPDATE_STATE, the state name, and LIVE_UPDATE_PROGRESS, the progress</li>
 * <li>ACCESS_POINT_CONNECTED / ACCESS_POINT_DISCONNECTED: access point:0, CONNECTED, true / false</li>
 * <li>ACCESS_POINT_KEYPRESS: access point:0, KEY_PRESS, the key press byte (0..255)</li>
 * <li>DUTY_CYCLE_EVENT: access point:0, DUTY_CYCLE, the percent (double)</li>
 * <li>CARRIER_SENSE_EVENT: access point:0, CARRIER_SENSE, the percent (double)</li>
 * <li>REPORT_DEVICE_TEST_RESULT (ExtendedLegacyNotificationHandler): device:0, OEM, the hex payload</li>
 * </ul>
 * DEVICE_INCLUDED becomes {@code newDevices(interfaceId, descriptions)} of the devices and their channels
 * ({@link DeviceUtil}).
 * Other types go to {@link #handleOtherNotification}. Each event travels as
 * {INTERFACE_ID, NOTIFICATION_TYPE "SIMPLE_EVENT", device.id, device.parameter.name, device.parameter.value} over
 * "QUEUE_LEGACY_BACKEND_NOTIFICATION" and is called off the event loop, in order. A backend whose last call failed
 * is dead: the next notification drops it.
 */
public class LegacyNotificationHandler extends AbstractVerticle {

  /**
   * LegacyServiceHandler.init sends add.interface and remove.interface to this address as well, so
   * all changes to the registry go through the same consumer.
   */
  public static final String INITIALIZER = "legacy.interface.initializer";
  private static final String QUEUE = "QUEUE_LEGACY_BACKEND_NOTIFICATION";
  private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(LegacyNotificationHandler.class);

  /**
   * The shared map "legacy.clients", keyed by interface id; sendEvent looks clients up by
   * INTERFACE_ID. It is protected so subclasses can read it.
   */
  protected LocalMap<String, LegacyBackendClient> backendClients;

  @Override
  public void start() throws Exception {
    backendClients = vertx.sharedData().getLocalMap("legacy.clients");
    // Created here and handed only to the initializer.
    Map<String, List<String>> deviceAddresses = new ConcurrentHashMap<>();
    // These settings are read once at start. By default the encoding is UTF-8, the handler list
    // file is ./data/legacy.handlers, and deleteDevices for changed devices is on.
    InterfaceInitializer initializer = new InterfaceInitializer(backendClients, deviceAddresses,
        ServiceProperties.get("Legacy.Encoding", "UTF-8"),
        new File(ServiceProperties.get("Persistence.Home", "./data"),
            ServiceProperties.get("Legacy.HandlerListFile", "legacy.handlers")).getPath(),
        ServiceProperties.getBool("Legacy.DeleteDevicesForChangedDevices", true), vertx);
    // Each initializer command runs in executeBlocking, which is ordered by default. So commands
    // from startup, from init and from the dead-backend cleanup run one after another, off the
    // event loop. The null means no result handler.
    vertx.eventBus().<JsonObject>consumer(INITIALIZER, message -> vertx.executeBlocking(done -> {
      initializer.handle(message);
      done.complete();
    }, null));
    vertx.eventBus().<JsonObject>consumer(QUEUE, this::sendEvent);
    vertx.eventBus().<JsonObject>consumer("backend.notification.hmip", this::handleNotification);
    // Sent only after the INITIALIZER consumer is registered, so the load command has a handler to
    // reach.
    vertx.eventBus().send(INITIALIZER, new JsonObject().put("legacy.command", "load.interfaces"));
  }

  private void handleNotification(Message<JsonObject> message) {
    // The base DTO is read only to learn the notification type; the same body is then read again
    // into the DTO that matches it.
    BaseNotificationDTO base = new BaseNotificationDTO();
    base.init(message.body());
    INotificationDTO notification = switch (base.getNotificationType()) {
      case RECEIVED_STATUS_DATA -> new DeviceChannelValuesNotificationDTO();
      case CENTRAL_DEVICE_COMMAND -> new CentralDeviceCommandNotificationDTO();
      case DEVICE_UPDATE_STATE_CHANGED -> new DeviceUpdateStateNotificationDTO();
      case LIVE_UPDATE_STATE_CHANGED -> new AccessPointLiveUpdateNotificationDTO();
      case ACCESS_POINT_CONNECTED, ACCESS_POINT_DISCONNECTED -> new AccessPointNotificationDTO();
      case ACCESS_POINT_KEYPRESS -> new AccessPointKeyPressNotificationDTO();
      case DUTY_CYCLE_EVENT -> new AccessPointDutyCycleNotificationDTO();
      case CARRIER_SENSE_EVENT -> new AccessPointCarrierSenseNotificationDTO();
      case REPORT_DEVICE_TEST_RESULT -> new DeviceRawApplicationFrameNotificationDTO();
      case DEVICE_INCLUDED -> new AccessPointDevicesNotificationDTO();
      // Types without a DTO of their own keep the base DTO and reach handleOtherNotification.
      default -> base;
    };
    notification.init(message.body());
    // Filled during this notification only. A dead backend is added once per event call, so the
    // same interface id can appear several times; for example, a live update state change makes
    // two event calls.
    List<String> deadBackends = new ArrayList<>();
    switch (notification.getNotificationType()) {
      case RECEIVED_STATUS_DATA:
        DeviceChannelValuesNotificationDTO values = (DeviceChannelValuesNotificationDTO) notification;
        String channel = DeviceUtil.getChannelAddress(values.getDeviceId(), values.getChannelIndex());
        // One event per value, all with the same channel address; for example, device id "ABC"
        // with channel index 1 gives "ABC:1".
        values.getValues().forEach((key, value) -> event(channel, key, value, deadBackends));
        break;
      case CENTRAL_DEVICE_COMMAND:
        CentralDeviceCommandNotificationDTO command = (CentralDeviceCommandNotificationDTO) notification;
        // A command of type UNKNOWN sends no event.
        if (command.getCentralDeviceCommandType() != CentralDeviceCommandType.UNKNOWN) {
          event(DeviceUtil.getChannelAddress(command.getDeviceId(), command.getChannelIndex()),
              command.getCentralDeviceCommandType().name(), true, deadBackends);
        }
        break;
      case DEVICE_UPDATE_STATE_CHANGED:
        DeviceUpdateStateNotificationDTO update = (DeviceUpdateStateNotificationDTO) notification;
        event(DeviceUtil.getChannelAddress(update.getDeviceId(), 0), "UPDATE_STATE", update.getUpdateState(),
            deadBackends);
        break;
      case LIVE_UPDATE_STATE_CHANGED:
        AccessPointLiveUpdateNotificationDTO liveUpdate = (AccessPointLiveUpdateNotificationDTO) notification;
        // Both events use the same address and are queued state first, then progress.
        String device = DeviceUtil.getChannelAddress(liveUpdate.getDeviceId(), 0);
        event(device, "LIVE_UPDATE_STATE", liveUpdate.getLiveUpdateState(), deadBackends);
        event(device, "LIVE_UPDATE_PROGRESS", liveUpdate.getProgress(), deadBackends);
        break;
      case ACCESS_POINT_CONNECTED:
      case ACCESS_POINT_DISCONNECTED:
        event(accessPoint(notification), "CONNECTED",
            notification.getNotificationType() == BackendNotificationType.ACCESS_POINT_CONNECTED, deadBackends);
        break;
      case ACCESS_POINT_KEYPRESS:
        event(accessPoint(notification), "KEY_PRESS",
            ((AccessPointKeyPressNotificationDTO) notification).getKeyPress() & 0xff, deadBackends);
        break;
      case DUTY_CYCLE_EVENT:
        // Whatever numeric type the DTO returns, the backend receives a double; for example, 12
        // becomes 12.0.
        event(accessPoint(notification), "DUTY_CYCLE",
            (double) ((AccessPointDutyCycleNotificationDTO) notification).getDutyCycle(), deadBackends);
        break;
      case CARRIER_SENSE_EVENT:
        event(accessPoint(notification), "CARRIER_SENSE",
            (double) ((AccessPointCarrierSenseNotificationDTO) notification).getCarrierSense(), deadBackends);
        break;
      case DEVICE_INCLUDED:
        newDevices((AccessPointDevicesNotificationDTO) notification, deadBackends);
        break;
      default:
        handleOtherNotification(message, notification, deadBackends);
    }
    // Each dead backend is removed by a remove.interface command to the initializer, sent only
    // after every event of this notification has been queued.
    for (String interfaceId : deadBackends) {
      logger.info("Backend {} does not answer any more: removed", interfaceId);
      vertx.eventBus().send(INITIALIZER, new JsonObject().put("legacy.command", "remove.interface")
          .put("legacy.interface.id", interfaceId));
    }
  }

  private static String accessPoint(INotificationDTO notification) {
    // The cast requires every access point type routed here to decode to an
    // AccessPointNotificationDTO or a subclass of it; otherwise a ClassCastException is thrown.
    return DeviceUtil.getChannelAddress(((AccessPointNotificationDTO) notification).getAccessPointId(), 0);
  }

  /** Sends the event to every live backend; the dead ones are added to deadBackends. */
  private void event(String address, String key, Object value, List<String> deadBackends) {
    // Walks the current values of the shared map. Each live backend gets its own queue message,
    // and a dead one gets no event.
    for (LegacyBackendClient client : backendClients.values()) {
      if (isClientDead(client)) {
        deadBackends.add(client.getInterfaceID());
      }
      else {
        // Only queued here, because the XML-RPC call blocks; sendEvent makes the call later.
        vertx.eventBus().send(QUEUE, new JsonObject().put("INTERFACE_ID", client.getInterfaceID())
            .put("NOTIFICATION_TYPE", "SIMPLE_EVENT").put("device.id", address).put("device.parameter.name", key)
            .put("device.parameter.value", value));
      }
    }
  }

  private void newDevices(AccessPointDevicesNotificationDTO notification, List<String> deadBackends) {
    LocalMap<String, HMIPDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
    // The descriptions are built once and shared by the calls to every backend.
    DeviceDescription[] descriptions = DeviceUtil.getDeviceDescriptions(notification.getAccessPointId(),
        notification.getDeviceDTOs().stream().map(device -> devices.get(device.getDeviceId())).collect(Collectors.toList()));
    for (LegacyBackendClient client : backendClients.values()) {
      if (isClientDead(client)) {
        deadBackends.add(client.getInterfaceID());
        continue;
      }
      // Called in a worker directly rather than through QUEUE. A failure is only logged here; an
      // I/O failure also sets the client's dead flag, so the next notification drops that backend.
      vertx.executeBlocking(done -> {
        try {
          client.newDevices(descriptions);
        }
        catch (RpcException e) {
          logger.warn("newDevices to backend {} failed: {}", client.getInterfaceID(), e.getMessage());
        }
        done.complete();
      }, null);
    }
  }

  private void sendEvent(Message<JsonObject> message) {
    JsonObject data = message.body();
    // The client is looked up again when the event is sent, so a backend removed after the event
    // was queued is skipped.
    LegacyBackendClient client = backendClients.get(data.getString("INTERFACE_ID"));
    if (client == null) {
      return;
    }
    // The blocking call runs on a worker. A failure is only logged, and an I/O failure also sets
    // the client's dead flag.
    vertx.executeBlocking(done -> {
      try {
        client.event(data.getString("device.id"), data.getString("device.parameter.name"),
            data.getValue("device.parameter.value"));
      }
      catch (RpcException e) {
        logger.warn("Event to backend {} failed: {}", client.getInterfaceID(), e.getMessage());
      }
      done.complete();
    }, null);
  }

  /** Handles the notification types this class does not turn into events itself; here: none. */
  protected void handleOtherNotification(Message<JsonObject> message, INotificationDTO notificationDTO,
      List<String> deadBackends) {
  }

  /**
   * Subclasses may override what counts as dead; here it is only the client's flag from its last
   * call.
   */
  protected boolean isClientDead(LegacyBackendClient client) {
    return client.isDead();
  }
}
