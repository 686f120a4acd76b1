package de.eq3.cbcs.server.core.devicemanagement;

import de.eq3.cbcs.devicemanagement.IDevice;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.SendEventbusNotificationCommand;

import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds transactions for the transaction manager of an access point.
 */
public final class TransactionTaskFactory {

  /**
   * There are no instances, only the static factory.
   */
  private TransactionTaskFactory() {
  }

  /**
   * A transaction that publishes a message on the event bus once it is its turn. It has the lowest priority, so
   * the message tells that the transactions queued before it are done.
   *
   * @param accessPoint the access point whose transaction manager runs it
   * @param callerId the caller the transaction is for
   * @param eventbusTopic where to publish
   * @param message what to publish
   */
  public static Transaction createSendEventbusNotificationTransaction(ShareableHMIPAccessPoint accessPoint, String callerId,
      String eventbusTopic, JsonObject message) {
    List<Object> tasks = new ArrayList<>();
    // The command gets the JsonObject's map, not the JsonObject itself.
    tasks.add(new SendEventbusNotificationCommand(message.getMap(), eventbusTopic));
    // The request id is -1 and the device list is empty, not null as in BackendCommandHandler. The
    // notification is the only task.
    return new Transaction(callerId, -1, TransactionPriority.LOW, new ArrayList<IDevice>(), tasks);
  }
}
