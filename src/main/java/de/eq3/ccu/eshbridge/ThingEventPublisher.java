package de.eq3.ccu.eshbridge;

import de.eq3.eshlight.runtime.ChannelStateEvent;
import de.eq3.eshlight.runtime.ESHLightRuntime;

import org.eclipse.smarthome.core.events.Event;
import org.eclipse.smarthome.core.events.EventPublisher;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.events.ThingAddedEvent;
import org.eclipse.smarthome.core.thing.events.ThingRemovedEvent;
import org.eclipse.smarthome.core.thing.events.ThingStatusInfoChangedEvent;

/**
 * Takes the runtime's events to the virtual devices: a thing added becomes a device, a thing removed loses its
 * device, a thing's status and its channels' states become values of its device.
 */
public class ThingEventPublisher implements EventPublisher {

	private final ESHLightRuntime runtime;

	public ThingEventPublisher(ESHLightRuntime runtime) {
		this.runtime = runtime;
	}

	@Override
	public void post(Event event) {
		// The service is looked up for each event rather than held.
		ThingDeviceService service = ThingDeviceService.getInstance();
		if (event instanceof ThingAddedEvent) {
			// The added event carries only the thing's UID, so the thing is fetched from the
			// runtime. If the runtime no longer has it, no device is created.
			Thing thing = runtime.getThing(((ThingAddedEvent) event).getThingUID().getAsString());
			if (thing != null) {
				service.createDevice(thing);
			}
		} else if (event instanceof ThingRemovedEvent) {
			service.removeDevice(((ThingRemovedEvent) event).getThingUID());
		} else if (event instanceof ThingStatusInfoChangedEvent) {
			ThingStatusInfoChangedEvent statusEvent = (ThingStatusInfoChangedEvent) event;
			service.statusChanged(statusEvent.getThingUID(), statusEvent.getStatus());
		} else if (event instanceof ChannelStateEvent) {
			ChannelStateEvent stateEvent = (ChannelStateEvent) event;
			service.stateUpdated(stateEvent.getChannelUID(), stateEvent.getState());
		}
	}
}
