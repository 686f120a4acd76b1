package org.eclipse.smarthome.config.discovery;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Eclipse SmartHome's DiscoveryService and AbstractDiscoveryService (one class here): finds things
 * of its binding and reports each one to its listeners.
 */
public abstract class DiscoveryService {

	private final String bindingId;
	private final List<DiscoveryListener> listeners = new CopyOnWriteArrayList<DiscoveryListener>();

	protected DiscoveryService(String bindingId) {
		this.bindingId = bindingId;
	}

	public String getBindingId() {
		return bindingId;
	}

	public void addDiscoveryListener(DiscoveryListener listener) {
		listeners.add(listener);
	}

	/** Searches, reports each thing found through {@link #thingDiscovered}, and returns when done. */
	public abstract void startScan();

	public void thingDiscovered(DiscoveryResult result) {
		for (DiscoveryListener listener : listeners) {
			// A throwing listener stops the rest, unlike the real service.
			listener.thingDiscovered(this, result);
		}
	}
}
