package org.osgi.framework;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Stand-in for the small service registry of the eshlight runtime (no OSGi container): services under the
 * name of their class, in the order they were registered; each listener is given every service, those
 * registered before it was added and those after.
 */
public class ServiceRegistry {

	private static final ServiceRegistry instance = new ServiceRegistry();

	private final List<String> names = new ArrayList<String>();
	private final List<Object> services = new ArrayList<Object>();
	private final List<ServiceTrackerCustomizer> listeners = new ArrayList<ServiceTrackerCustomizer>();

	public static ServiceRegistry getInstance() {
		return instance;
	}

	/** Registers a service; the properties are not used. */
	public void registerService(String clazz, Object service, Dictionary<String, ?> properties) {
		List<ServiceTrackerCustomizer> told;
		synchronized (this) {
			names.add(clazz);
			services.add(service);
			told = new ArrayList<ServiceTrackerCustomizer>(listeners);
		}
		for (ServiceTrackerCustomizer listener : told) {
			listener.addingService(service);
		}
	}

	public void addListener(ServiceTrackerCustomizer listener) {
		List<Object> registered;
		synchronized (this) {
			listeners.add(listener);
			registered = new ArrayList<Object>(services);
		}
		for (Object service : registered) {
			listener.addingService(service);
		}
	}

	/** The first service registered under the name, or null. */
	public synchronized Object getService(String clazz) {
		int index = names.indexOf(clazz);
		return index < 0 ? null : services.get(index);
	}
}
