package org.eclipse.smarthome.config.discovery;

/**
 * Stand-in for Eclipse SmartHome's DiscoveryListener.
 */
public interface DiscoveryListener {

	void thingDiscovered(DiscoveryService source, DiscoveryResult result);
}
