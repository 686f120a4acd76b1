package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.lib.communicationadapter.ICarrierSenseEventListener;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointCarrierSenseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.Random;
import java.util.UUID;

/**
 * Listens for actual carrier sense events
 * 
 */
public class HMIPAdapterCarrierSenseEventListener implements ICarrierSenseEventListener {
	/**
	 * One random caller ID per class load, shared by every instance, used for the polled commands.
	 */
	private static final String CALLER_ID = UUID.randomUUID().toString();
	private final Vertx vertx;
	private final String accessPointId;
	private final int DEFAULT_TIMEOUT = 300000; // 5 minutes in ms
	private static Random reqRandom = new Random();
	private final LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

	/**
	 * Constructor of the carrier sense listener.
	 * 
	 * Starts a periodic timer for triggering the updates of the carrier sense.
	 * 
	 * @param vertx
	 * @param accessPointId
	 */
	public HMIPAdapterCarrierSenseEventListener(Vertx vertx, String accessPointId) {
		this.vertx = vertx;
		this.accessPointMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		this.accessPointId = accessPointId;
		// Interval in ms, default 300000 (5 min). 0 disables polling. The timer ID is not kept, so
		// this class never cancels the timer.
		int time = ServiceProperties.getInt("Adapter.DutyCyclePeriod", DEFAULT_TIMEOUT);
		if (time != 0) {
			vertx.setPeriodic(time, timerId -> {
				// Looked up on every tick, so an access point added or removed later is noticed.
				ShareableHMIPAccessPoint accessPoint = accessPointMap.get(this.accessPointId);
				if (accessPoint != null && accessPoint.supportsCarrierSense()) {
					// only query access points that are known and support carrier sense
					AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(
							accessPointId,
							CALLER_ID,
							nextRequestID(), 
							BackendCommandType.COPROCESSOR_GET_CARRIER_SENSE);
					// send delivers to a single handler of the command address, unlike publish.
					vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
				}
			});
		}
	}

	@Override
	public void carrierSenseEvent(String accessPointId, float carrierSense, boolean carrierSenseRising) {
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointId);
		if (accessPoint != null)
			accessPoint.setCarrierSense(carrierSense);
		// send the carrier sense update to the backends
		AccessPointCarrierSenseNotificationDTO notification = new AccessPointCarrierSenseNotificationDTO(
				accessPointId,
				"event", -1, BackendNotificationType.CARRIER_SENSE_EVENT,
				carrierSense);
		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
		
	}

	/**
	 * Calculates a new request id for the notification.
	 * 
	 * @return a random non-negative request id
	 */
	public static int nextRequestID() {
		// Range 0 to Integer.MAX_VALUE - 1, so a polled request never carries the -1 used for
		// events.
		return reqRandom.nextInt(Integer.MAX_VALUE);
	}
}
