package org.eclipse.smarthome.core.thing.events;

import org.eclipse.smarthome.core.events.Event;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.eclipse.smarthome.core.thing.ThingUID;

/**
 * Stand-in for Eclipse SmartHome's ThingStatusInfoChangedEvent: a thing has a new status.
 */
public class ThingStatusInfoChangedEvent implements Event {

	private final ThingUID thingUID;
	/**
	 * Keeps a bare ThingStatus; the library's event carries ThingStatusInfo objects instead.
	 */
	private final ThingStatus status;

	public ThingStatusInfoChangedEvent(ThingUID thingUID, ThingStatus status) {
		this.thingUID = thingUID;
		this.status = status;
	}

	public ThingUID getThingUID() {
		return thingUID;
	}

	public ThingStatus getStatus() {
		return status;
	}
}
