package org.eclipse.smarthome.config.discovery;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.core.thing.ThingUID;

/**
 * Stand-in for Eclipse SmartHome's DiscoveryResultBuilder.
 */
public class DiscoveryResultBuilder {

	private final ThingUID thingUID;
	private ThingUID bridgeUID;
	private String label;
	private Map<String, Object> properties = new HashMap<String, Object>();

	private DiscoveryResultBuilder(ThingUID thingUID) {
		this.thingUID = thingUID;
	}

	public static DiscoveryResultBuilder create(ThingUID thingUID) {
		return new DiscoveryResultBuilder(thingUID);
	}

	public DiscoveryResultBuilder withLabel(String label) {
		this.label = label;
		return this;
	}

	public DiscoveryResultBuilder withProperties(Map<String, Object> properties) {
		// Keeps the caller's map itself, whereas the real builder copies the entries into its own
		// map.
		this.properties = properties;
		return this;
	}

	public DiscoveryResultBuilder withBridge(ThingUID bridgeUID) {
		this.bridgeUID = bridgeUID;
		return this;
	}

	public DiscoveryResult build() {
		return new DiscoveryResult(thingUID, bridgeUID, label, properties);
	}
}
