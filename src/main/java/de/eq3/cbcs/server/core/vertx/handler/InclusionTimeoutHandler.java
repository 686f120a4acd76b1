package de.eq3.cbcs.server.core.vertx.handler;

import de.eq3.cbcs.devicemanagement.IAccessPoint;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.Handler;
import io.vertx.core.Vertx;

/**
 * Timer handler that ends the inclusion (install) mode of an access point when its time is over.
 */
public class InclusionTimeoutHandler implements Handler<Long> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(InclusionTimeoutHandler.class);

	private final IAccessPoint accessPoint;

	public InclusionTimeoutHandler(IAccessPoint accessPoint, Vertx vertx) {
		this.accessPoint = accessPoint;
	}

	/**
	 * Only the timer currently stored at the access point may end its inclusion mode.
	 */
	@Override
	public void handle(Long timerId) {
		// a newer inclusion mode has its own timer
		if (accessPoint.getInclusionTimerID() != timerId.longValue()) {
			return;
		}
		accessPoint.setInclusionMode(InclusionMode.MODE_OFF);
		// Clears the stored id so this timer no longer matches if it fires again.
		accessPoint.setInclusionTimerID(0);
		logger.debug("AP {}: inclusion mode timed out", accessPoint.getID());
	}
}
