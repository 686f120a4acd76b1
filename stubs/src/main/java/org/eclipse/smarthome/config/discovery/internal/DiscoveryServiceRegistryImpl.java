package org.eclipse.smarthome.config.discovery.internal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.smarthome.config.discovery.DiscoveryListener;
import org.eclipse.smarthome.config.discovery.DiscoveryResult;
import org.eclipse.smarthome.config.discovery.DiscoveryService;
import org.eclipse.smarthome.config.discovery.ScanListener;

/**
 * Stand-in for Eclipse SmartHome's DiscoveryServiceRegistryImpl: passes what its discovery services find on
 * to its listeners, and scans with the services of a binding.
 */
public class DiscoveryServiceRegistryImpl implements DiscoveryListener {

	private final List<DiscoveryService> discoveryServices = new CopyOnWriteArrayList<DiscoveryService>();
	private final List<DiscoveryListener> listeners = new CopyOnWriteArrayList<DiscoveryListener>();

	public void addDiscoveryService(DiscoveryService discoveryService) {
		discoveryService.addDiscoveryListener(this);
		discoveryServices.add(discoveryService);
	}

	public void addDiscoveryListener(DiscoveryListener listener) {
		listeners.add(listener);
	}

	/**
	 * Scans with each service of the binding, one after the other, then tells
	 * the scan listener that the scan is over (and before, of each service that failed).
	 */
	public void startScan(String bindingId, ScanListener scanListener) {
		for (DiscoveryService discoveryService : discoveryServices) {
			if (discoveryService.getBindingId().equals(bindingId)) {
				try {
					discoveryService.startScan();
				} catch (RuntimeException e) {
					scanListener.onErrorOccurred(e);
				}
			}
		}
		scanListener.onFinished();
	}

	@Override
	public void thingDiscovered(DiscoveryService source, DiscoveryResult result) {
		for (DiscoveryListener listener : listeners) {
			// A throwing listener stops the rest, unlike the real registry.
			listener.thingDiscovered(source, result);
		}
	}
}
