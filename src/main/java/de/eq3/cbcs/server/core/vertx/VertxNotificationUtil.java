package de.eq3.cbcs.server.core.vertx;

import de.eq3.cbcs.devicedescription.channelspecification.StateParameterIdentifier;
import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.DeviceChannelValuesNotificationDTO;

import io.vertx.core.Vertx;

import java.util.HashMap;
import java.util.Map;

/**
 * Publishes the maintenance values of devices (channel 0: CONFIG_PENDING, UNREACH) as status data on
 * "backend.notification.hmip".
 */
public final class VertxNotificationUtil {

    private VertxNotificationUtil() {
    }

    /**
     * Publishes CONFIG_PENDING of the device: whether configuration transmissions to it are pending.
     */
    public static void createAndSendConfigPending(Vertx vertx, IDevice device) {
        // Caller "event" with request id -1 marks a spontaneous value, not the answer to a
        // request.
        sendMaintenanceValue(vertx, device, StateParameterIdentifier.CONFIG_PENDING,
                device.isAnyConfigurationTransmissionPending(), "event", -1);
    }

    /**
     * Publishes UNREACH = true for each device of the current transaction of the access point, which gave up
     * reaching them.
     *
     * @param notifyChannelStatusAtomic publish it as a spontaneous event
     * @param notifyChannelStatusTransaction publish it as the answer to the caller of the transaction
     */
    public static void handleDeviceUnreach(ShareableHMIPAccessPoint accessPoint, TransactionManager transactionManager, Vertx vertx,
            boolean notifyChannelStatusAtomic, boolean notifyChannelStatusTransaction) {
        // Without a current transaction, nothing is published.
        Transaction transaction = transactionManager.getCurrentTransaction();
        if (transaction == null) {
            return;
        }
        // With both flags set, each device gets two notifications; with neither, none.
        for (IDevice device : transaction.getDevices()) {
            if (notifyChannelStatusAtomic) {
                sendUnreach(vertx, device, true);
            }
            if (notifyChannelStatusTransaction) {
                sendMaintenanceValue(vertx, device, StateParameterIdentifier.UNREACH, true, transaction.getCallerID(),
                        transaction.getRequestID());
            }
        }
    }

    /**
     * Publishes UNREACH of the device as an event.
     */
    public static void sendUnreach(Vertx vertx, IDevice device, boolean unreach) {
        sendMaintenanceValue(vertx, device, StateParameterIdentifier.UNREACH, unreach, "event", -1);
    }

    private static void sendMaintenanceValue(Vertx vertx, IDevice device, String parameter, Object value, String callerId,
            int requestId) {
        Map<String, Object> values = new HashMap<>();
        values.put(parameter, value);
        // Maintenance values are always on channel 0. The access point id is taken from the
        // device.
        DeviceChannelValuesNotificationDTO notification = new DeviceChannelValuesNotificationDTO(device.getAccessPoint().getID(),
                device.getID(), 0, callerId, requestId, BackendNotificationType.RECEIVED_STATUS_DATA, values);
        // Published, so every consumer of "backend.notification.hmip" receives it.
        vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
    }
}
