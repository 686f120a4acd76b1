package org.eclipse.smarthome.core.thing.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.smarthome.core.common.registry.RegistryChangeListener;
import org.eclipse.smarthome.core.events.Event;
import org.eclipse.smarthome.core.events.EventPublisher;
import org.eclipse.smarthome.core.thing.ManagedThingProvider;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingRegistry;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.events.ThingAddedEvent;
import org.eclipse.smarthome.core.thing.events.ThingRemovedEvent;

/**
 * Stand-in for Eclipse SmartHome's ThingRegistryImpl: the things of its provider, kept in the managed
 * provider when added or removed. An added thing is posted first, then given to the listeners and
 * trackers; a removed one is given to the trackers, then posted.
 */
public class ThingRegistryImpl implements ThingRegistry {

	private final Map<ThingUID, Thing> things = new LinkedHashMap<ThingUID, Thing>();
	private final List<ThingTracker> trackers = new CopyOnWriteArrayList<ThingTracker>();
	private final List<RegistryChangeListener<Thing>> listeners = new CopyOnWriteArrayList<RegistryChangeListener<Thing>>();
	private ManagedThingProvider managedProvider;
	private EventPublisher eventPublisher;

	public void setManagedProvider(ManagedThingProvider managedProvider) {
		this.managedProvider = managedProvider;
	}

	public synchronized void addProvider(ManagedThingProvider provider) {
		for (Thing thing : provider.getAll()) {
			things.put(thing.getUID(), thing);
		}
	}

	public void addThingTracker(ThingTracker tracker) {
		trackers.add(tracker);
		for (Thing thing : getAll()) {
			tracker.thingAdded(thing);
		}
	}

	public void addRegistryChangeListener(RegistryChangeListener<Thing> listener) {
		listeners.add(listener);
	}

	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	@Override
	public synchronized Thing get(ThingUID uid) {
		return things.get(uid);
	}

	public synchronized Collection<Thing> getAll() {
		return new ArrayList<Thing>(things.values());
	}

	/**
	 * @throws IllegalStateException if a thing of that UID is there already
	 */
	public synchronized void add(Thing thing) {
		if (things.containsKey(thing.getUID())) {
			throw new IllegalStateException("Thing exists already: " + thing.getUID());
		}
		// A missing managed provider gives a NullPointerException here; Eclipse SmartHome throws
		// IllegalStateException.
		managedProvider.add(thing);
		things.put(thing.getUID(), thing);
		post(new ThingAddedEvent(thing.getUID()));
		for (RegistryChangeListener<Thing> listener : listeners) {
			listener.added(thing);
		}
		for (ThingTracker tracker : trackers) {
			tracker.thingAdded(thing);
		}
	}

	/** The removed thing, or null if there was none of that UID. */
	public synchronized Thing remove(ThingUID uid) {
		// Removes at once, unlike Eclipse SmartHome, where remove only marks the thing REMOVING
		// for its handler.
		Thing thing = things.remove(uid);
		if (thing != null) {
			managedProvider.remove(uid);
			for (ThingTracker tracker : trackers) {
				tracker.thingRemoved(thing);
			}
			post(new ThingRemovedEvent(uid));
		}
		return thing;
	}

	private void post(Event event) {
		if (eventPublisher != null) {
			eventPublisher.post(event);
		}
	}
}
