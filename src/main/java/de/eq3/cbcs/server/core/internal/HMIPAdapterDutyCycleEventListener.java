/*
 * Tracks the duty cycle of one access point. A periodic timer sends COPROCESSOR_GET_DUTY_CYCLE
 * commands to backend.command.hmip. When the adapter reports a duty cycle event, the value is
 * stored on the shared access point entry and a DUTY_CYCLE_EVENT notification is published to
 * backend.notification.hmip. The period comes from the Adapter.DutyCyclePeriod property,
 * defaulting to 300000 ms.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.IDutyCycleEventListener;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDutyCycleNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.Random;
import java.util.UUID;

/**
 * Listens for actual duty cycle events
 *
 */
public class HMIPAdapterDutyCycleEventListener implements IDutyCycleEventListener {
	/**
	 * Static, so one random caller ID is shared by every instance of this listener.
	 */
	private static final String CALLER_ID = UUID.randomUUID().toString();
	private final Vertx vertx;
	private final String accessPointId;
	private final int DEFAULT_TIMEOUT = 300000; // 5 minutes in ms
	private static Random reqRandom = new Random();
	private final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

	/**
	 * Constructor of the duty cycle class
	 * 
	 * @param vertx
	 * @param accessPointId
	 */
	public HMIPAdapterDutyCycleEventListener(Vertx vertx, String accessPointId) {
		this.vertx = vertx;
		this.accessPointMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		this.accessPointId = accessPointId;
		int time = ServiceProperties.getInt("Adapter.DutyCyclePeriod", DEFAULT_TIMEOUT);
		// A period of 0 disables polling; otherwise the timer is never cancelled here.
		if (time != 0) {
			vertx.setPeriodic(time, timerId -> {
				// Polls whether or not the access point is present in the shared map.
				AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPointId, CALLER_ID, nextRequestID(),
						BackendCommandType.COPROCESSOR_GET_DUTY_CYCLE);
				vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
			});
		}
	}

	@Override
	public void dutyCycleEvent(String accessPointId, float dutyCycle, boolean dutyCycleRising) {
		// The lookup uses the constructor's ID; the accessPointId parameter is not used.
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(this.accessPointId);
		if (accessPoint != null)
			accessPoint.setDutyCycle(dutyCycle);
		// send the duty cycle update to the backends
		AccessPointDutyCycleNotificationDTO notification = new AccessPointDutyCycleNotificationDTO(
				accessPoint != null ? accessPoint.getID() : this.accessPointId,
				"event", -1, BackendNotificationType.DUTY_CYCLE_EVENT,
				dutyCycle);
		// The notification carries the fixed caller "event" and request ID -1 instead of CALLER_ID
		// and a random ID.
		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}

	/**
	 * Calculates a new request id for the notification.
	 * 
	 * @return a random non-negative request id
	 */
	public static int nextRequestID() {
		// nextInt(Integer.MAX_VALUE) yields a value from 0 to 2147483646; the IDs are random, so
		// repeats are possible.
		return reqRandom.nextInt(Integer.MAX_VALUE);
	}
}
