package org.eclipse.smarthome.core.thing.internal;

import org.eclipse.smarthome.core.thing.Thing;

/**
 * Stand-in for Eclipse SmartHome's ThingTracker: told of every thing in the registry, then of each one
 * added or removed.
 */
public interface ThingTracker {

	void thingAdded(Thing thing);

	void thingRemoved(Thing thing);
}
