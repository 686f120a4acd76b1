/*
 * Polls access points for their carrier-sense level and relays the values they report. A
 * one-second Vert.x timer drives requestCarrierSenseValue, which walks a sorted snapshot of the
 * shared access-point map's keys round robin, spreading one pass over the configured period. For
 * each connected, capable access point it sends a get-carrier-sense command. Replies come back
 * through carrierSenseEvent, which stores the value on the shared access point and publishes a
 * notification.
 */
package de.eq3.cbcs.lib.remotecommadapter.adapter;

import de.eq3.cbcs.lib.communicationadapter.ICarrierSenseEventListener;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointCarrierSenseNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.shareddata.LocalMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class CarrierSenseEventListener implements ICarrierSenseEventListener {

	LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;

	private static final String CALLER_ID = "CARRIER_SENSE_PERIOD";

	private final Vertx vertx;

	/**
	 * Period in milliseconds used when the property is unset: 300000 ms, or 300 one-second ticks
	 * per pass.
	 */
	private final int DEFAULT_TIMEOUT = 5 * 60 * 1000;
	private static final int SECOND_INTERVALL = 1 * 1000;

	private long timerId;

	private static Random reqRandom = new Random();

	private int counter = 0;
	private int skipCounter = 0;
	
	private List<String> sortedAccessPointIds = new ArrayList<String>();

	private final int requestIntervall;

	public CarrierSenseEventListener(final Vertx vertx) {
		this.vertx = vertx;
		this.accessPointMap = this.vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");

		requestIntervall = ServiceProperties.getInt("Adapter.DutyCyclePeriod", DEFAULT_TIMEOUT);

		// A period of 0 disables polling: no timer is set and timerId stays 0.
		if (requestIntervall != 0) {
			this.timerId = vertx.setPeriodic(SECOND_INTERVALL, new Handler<Long>() {

				@Override
				public void handle(Long timerId) {
					requestCarrierSenseValue();
				}
			});
		}

	}

	public long getTimerId() {
		return timerId;
	}
	
	/**
	 * Rebuilds only when the snapshot's size differs from the map or the snapshot holds an ID the
	 * map no longer has; sorting keeps the visiting order stable between passes.
	 */
	private void recreateAccessPointList() {
		if (this.sortedAccessPointIds.size() != this.accessPointMap.size()
				|| !this.accessPointMap.keySet().containsAll(this.sortedAccessPointIds)) {
			this.sortedAccessPointIds.clear();
			this.sortedAccessPointIds.addAll(this.accessPointMap.keySet());
			Collections.sort(this.sortedAccessPointIds);
		}		
	}

	private void requestCarrierSenseValue() {

		/*
		 * if there are more access points than seconds for the request intervall,
		 * we need to calculate a number of access points fitting the intervall
		 */
		double chunkSize = (1.0 + sortedAccessPointIds.size())/Math.max(1, this.requestIntervall / SECOND_INTERVALL);
		
		if (chunkSize < 1.0) {
			this.skipCounter++;			

			// With chunkSize 0.5 the first tick returns (0.5 < 1) and the second goes on (1.0), so
			// one access point is asked every other tick.
			if (chunkSize * this.skipCounter < 1.0) {
				return;
			}
			this.skipCounter = 0;
		}
		// Runs ceil(chunkSize) times, e.g. three requests for 2.5, and once after a skip.
		for (int i = 0; i < chunkSize; i++) {
			this.counter++;
			
			if (this.counter >= this.sortedAccessPointIds.size()) {
				recreateAccessPointList();
				this.counter = 0;
			}		
			if (this.sortedAccessPointIds.size() == 0) {
				return;
			}
			ShareableHMIPAccessPoint accessPoint = this.accessPointMap.get(this.sortedAccessPointIds.get(this.counter));
			
			if ((accessPoint != null) && accessPoint.isConnected() && accessPoint.supportsCarrierSense()) {

				AccessPointCommandDTO commandDTO = new AccessPointCommandDTO(accessPoint.getID(), CALLER_ID,
								nextRequestID(), BackendCommandType.COPROCESSOR_GET_CARRIER_SENSE);

				// send the message without reply event
				this.vertx.eventBus().send("backend.command.hmip", commandDTO.toJson());
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * de.eq3.cbcs.lib.communicationadapter.ICarrierSenseEventListener#carrierSenseEvent(java.lang.String, float, boolean)
	 */
	@Override
	public void carrierSenseEvent(String accessPointId, float carrierSense, boolean carrierSenseRising) {
		// The value is stored only for known IDs, but the notification below is published either
		// way.
		ShareableHMIPAccessPoint accessPoint = accessPointMap.get(accessPointId);
		if (accessPoint != null) {
			accessPoint.setCarrierSense(carrierSense);
		}

		AccessPointCarrierSenseNotificationDTO notification = new AccessPointCarrierSenseNotificationDTO(accessPointId, "event", -1,
						BackendNotificationType.CARRIER_SENSE_EVENT, carrierSense);

		vertx.eventBus().publish("backend.notification.hmip", notification.toJson());
	}

	/**
	 * Random ID in [0, Integer.MAX_VALUE), not checked for uniqueness.
	 */
	public static int nextRequestID() {
		return reqRandom.nextInt(Integer.MAX_VALUE);
	}

}
