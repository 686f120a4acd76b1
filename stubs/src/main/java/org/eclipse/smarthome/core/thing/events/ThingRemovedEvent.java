package org.eclipse.smarthome.core.thing.events;

import org.eclipse.smarthome.core.events.Event;
import org.eclipse.smarthome.core.thing.ThingUID;

/**
 * Stand-in for Eclipse SmartHome's ThingRemovedEvent: a thing was removed from the registry.
 */
public class ThingRemovedEvent implements Event {

	private final ThingUID thingUID;

	public ThingRemovedEvent(ThingUID thingUID) {
		this.thingUID = thingUID;
	}

	public ThingUID getThingUID() {
		return thingUID;
	}
}
