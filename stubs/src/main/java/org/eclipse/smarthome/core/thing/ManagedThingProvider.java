package org.eclipse.smarthome.core.thing;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.smarthome.storage.mapdb.internal.MapDbStorageService;

/**
 * Stand-in for Eclipse SmartHome's ManagedThingProvider: keeps the things in the storage service, under
 * their UIDs.
 */
public class ManagedThingProvider {

	private MapDbStorageService storageService;

	public void setStorageService(MapDbStorageService storageService) {
		this.storageService = storageService;
	}

	public Collection<Thing> getAll() {
		Collection<Thing> things = new ArrayList<Thing>();
		for (Object value : storageService.getValues()) {
			things.add((Thing) value);
		}
		return things;
	}

	public void add(Thing thing) {
		// Overwrites a thing stored under the same UID, whereas the real provider refuses a
		// duplicate UID.
		storageService.put(thing.getUID().getAsString(), thing);
	}

	public void update(Thing thing) {
		storageService.put(thing.getUID().getAsString(), thing);
	}

	public void remove(ThingUID uid) {
		storageService.remove(uid.getAsString());
	}
}
