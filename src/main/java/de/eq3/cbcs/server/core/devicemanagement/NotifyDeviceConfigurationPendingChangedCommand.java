/*
 * When executed, this command publishes whether the device currently has any configuration
 * transmission pending. It does this with a DeviceConfigurationPendingNotificationDTO sent as JSON
 * on the "backend.notification.hmip" event bus address, and then a second notification through
 * VertxNotificationUtil.
 */
package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;
import de.eq3.cbcs.server.core.vertx.VertxNotificationUtil;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceConfigurationPendingNotificationDTO;

import io.vertx.core.Vertx;

/**
 *  Called directly from code; notifies the GUI whether configuration transmissions are pending
 *  for the device
 */
public class NotifyDeviceConfigurationPendingChangedCommand extends AbstractObjectModelCommand{

  private final Vertx vertx;
    private final IDevice device;

  public NotifyDeviceConfigurationPendingChangedCommand(Vertx vertx, IDevice device) {
    this.vertx = vertx;
    this.device = device;
  }

    @Override
    public boolean executeCommand() {
      // The pending flag is read from the device when the command runs, not when it is built.
      DeviceConfigurationPendingNotificationDTO configPendingDTO = new DeviceConfigurationPendingNotificationDTO(device.getAccessPoint().getID(), device.getID(), "event", -1, BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, device.isAnyConfigurationTransmissionPending());
      vertx.eventBus().publish("backend.notification.hmip", configPendingDTO.toJson());
      VertxNotificationUtil.createAndSendConfigPending(vertx, device);

      // The command reports success in every case once both publishes have been made.
      return true;
    }
}
