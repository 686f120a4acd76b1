package org.eclipse.smarthome.core.thing.binding;

import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.eclipse.smarthome.core.types.State;

/**
 * Stand-in for Eclipse SmartHome's ThingHandlerCallback: what a handler tells the runtime.
 */
public interface ThingHandlerCallback {

	void stateUpdated(ChannelUID channelUID, State state);

	void statusUpdated(Thing thing, ThingStatus status);

	/** The thing's configuration changed: store it. */
	void thingUpdated(Thing thing);
}
