/*
 * Routes each message on the backend command address by its command type. An access point exchange
 * or a router set-up is handed off at once and returns before any access point lookup. A duty
 * cycle or carrier sense query becomes a task that is queued on the access point found in the
 * shared map, and the transaction worker for that access point is woken only if its manager
 * accepts the transaction.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetCarrierSenseCommand;
import de.eq3.cbcs.hmipcommand.AccessPointCoprocessorGetDutyCycleCommand;
import de.eq3.cbcs.hmipcommand.ICommand;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.handler.AccessPointExchangeCommandHandler;
import de.eq3.cbcs.server.core.vertx.handler.RouterInitHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointExchangeCommandDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The backend command queue ("backend.command.hmip", AccessPointCommandDTO): the coprocessor queries of duty cycle
 * and carrier sense become transactions of one task on the access point's TransactionManager, run by the transaction
 * worker; their values reach the adapter's listeners. An access point exchange goes to
 * AccessPointExchangeCommandHandler, a router's set-up to RouterInitHandler. Other commands are logged and dropped.
 */
public class BackendCommandHandler extends AbstractVerticle {
	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(BackendCommandHandler.class);

	@Override
	public void start() {
		vertx.eventBus().<JsonObject>consumer("backend.command.hmip", message -> {
			// Parsed first as the generic command DTO, which gives the type, access point, caller
			// and request ids used below.
			AccessPointCommandDTO command = new AccessPointCommandDTO();
			command.init(message.body());
			ICommand task;
			switch (command.getCommandType()) {
			case COPROCESSOR_GET_DUTY_CYCLE:
				task = new AccessPointCoprocessorGetDutyCycleCommand();
				break;
			case COPROCESSOR_GET_CARRIER_SENSE:
				task = new AccessPointCoprocessorGetCarrierSenseCommand();
				break;
			case ACCESS_POINT_EXCHANGE:
				// The same body is parsed a second time, now into the exchange DTO that the
				// exchange handler takes.
				AccessPointExchangeCommandDTO exchange = new AccessPointExchangeCommandDTO();
				exchange.init(message.body());
				AccessPointExchangeCommandHandler.handle(vertx, exchange);
				return;
			case ACCESS_POINT_ROUTER_INIT:
				RouterInitHandler.handle(vertx, message.body());
				return;
			default:
				logger.info("AP {}: command {} is not handled, dropped", command.getAccessPointId(), command.getCommandType());
				return;
			}
			// The lookup comes after the switch, so handed-off commands do not need the access
			// point in the shared map.
			ShareableHMIPAccessPoint accessPoint = vertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints")
					.get(command.getAccessPointId());
			if (accessPoint == null) {
				logger.warn("AP {}: unknown, command {} dropped", command.getAccessPointId(), command.getCommandType());
				return;
			}
			// A transaction of exactly one task, with null in place of a device list.
			List<Object> tasks = new ArrayList<>();
			tasks.add(task);
			// The worker is woken only when addTransaction returns true; otherwise nothing is sent
			// to rf.out.hmip here.
			if (accessPoint.getTransactionManager().addTransaction(new Transaction(command.getCallerId(), command.getRequestId(),
					TransactionPriority.NORMAL, null, tasks))) {
				// The start message names only the access point; the queued transaction stays in
				// its TransactionManager.
				vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
			}
		});
	}
}
