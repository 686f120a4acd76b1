/*
 * A verticle that checks every ten minutes whether an access point is stuck on one transaction.
 * Each tick scans the shared access point map. It considers only connected access points without a
 * master whose connection is older than one period, and compares each one's current transaction ID
 * with the ID recorded at an earlier tick. It keeps the recorded ID and timestamp in
 * AccessPointCardio objects in a plain HashMap, which is touched only from the timer handler.
 * start must run first to bind the map and register the periodic timer.
 */
package de.eq3.cbcs.server.core.internal;

import de.eq3.cbcs.devicemanagement.TransactionManager;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Handler;
import io.vertx.core.shareddata.LocalMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Cardiologist for the access points!
 * 
 * This class checks, whether a access point is in an endless loop of sending an
 * request.
 *
 */
public class AccessPointElectroCardioGram extends AbstractVerticle implements Handler<Long> {
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointElectroCardioGram.class);

	/**
	 * The access point map
	 */
	private LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
	/**
	 * The monitoring map with the Cardio-Objects per access point
	 */
	private Map<String, AccessPointCardio> accessPointCardioMap = new HashMap<>();
	/**
	 * 10 * 60 * 1000 = 600000 ms. This value is both the timer period and the age window used in
	 * handle.
	 */
	private static final long CHECK_PERIOD = 10 * 60 * 1000;

	@Override
	public void start() throws Exception {
		super.start();
		accessPointMap = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		// Registers this object as the timer handler, so handle receives the timer ID on every
		// tick.
		vertx.setPeriodic(CHECK_PERIOD, this);
	}

	@Override
	public void handle(Long event) {
		long now = System.currentTimeMillis();
		// the new threshold for activity
		long minLastConnectedTimestamp = now - CHECK_PERIOD;
		for (ShareableHMIPAccessPoint accessPoint : accessPointMap.values()) {
			// With lastConnectTimestamp < now - 600000, an access point that connected 5 minutes
			// before the tick is skipped until the next tick.
			if(!accessPoint.hasMaster() && accessPoint.isConnected() 
					&& accessPoint.getLastConnectTimestamp()< minLastConnectedTimestamp) {
				// only access points without master that have been connected for at least one check period

				String id = accessPoint.getID();
				TransactionManager transactionManager = accessPoint.getTransactionManager();
				int currentTransactionId = transactionManager.getCurrentTransactionID();
				AccessPointCardio cardio = null;
				if (accessPointCardioMap.get(id) != null) {
					cardio = accessPointCardioMap.get(id);
				} else {
					cardio = new AccessPointCardio(id);
					accessPointCardioMap.put(id, cardio);
				}
				// An idle manager or a changed ID restarts tracking with now as the timestamp;
				// otherwise the same transaction is still current.
				if (transactionManager.isIdle() || cardio.getTransactionId() != currentTransactionId) {
					cardio.setTransactionId(currentTransactionId, now);
				} else {
					// Trace: ID 7 is recorded at tick T. At T+600000 the check T < T is false, so
					// no warning. At T+1200000 it is true and the warning appears, and it repeats
					// on each later tick because the timestamp is not refreshed.
					if(cardio.getTransactionIdTimestamp() < minLastConnectedTimestamp)
						logger.warn(
								"AP {}: CARDIO ventricular tachycardia since:{} transaction:{} size:{} liveUpdate:{} task:{}",
								cardio.getAccessPointId(), cardio.getTransactionIdTimestamp(),
								transactionManager.getCurrentTransactionID(), transactionManager.getPendingTransactionSize(),
								transactionManager.isLiveUpdateInProgress(), transactionManager.getCurrentTask());
				}
			}
		}
	}

	/**
	 * A mutable record per access point. transactionIdTimestamp stays 0 until setTransactionId is
	 * first called.
	 */
	private class AccessPointCardio {
		private final String accessPointId;
		private int transactionId;
		private long transactionIdTimestamp;

		public AccessPointCardio(String accessPointId) {
			this.accessPointId = accessPointId;
			transactionId = 0;
		}

		public int getTransactionId() {
			return transactionId;
		}

		public long getTransactionIdTimestamp() {
			return transactionIdTimestamp;
		}

		/**
		 * Sets the ID and its timestamp together, so the age always refers to the stored ID.
		 */
		public void setTransactionId(int transactionId, long timestamp) {
			this.transactionId = transactionId;
			this.transactionIdTimestamp = timestamp;
		}

		public String getAccessPointId() {
			return accessPointId;
		}

	}

}
