package org.eclipse.smarthome.core.thing.events;

import org.eclipse.smarthome.core.events.Event;
import org.eclipse.smarthome.core.thing.ThingUID;

/**
 * Stand-in for Eclipse SmartHome's ThingAddedEvent: a thing was added to the registry.
 */
public class ThingAddedEvent implements Event {

	private final ThingUID thingUID;

	public ThingAddedEvent(ThingUID thingUID) {
		this.thingUID = thingUID;
	}

	public ThingUID getThingUID() {
		return thingUID;
	}
}
