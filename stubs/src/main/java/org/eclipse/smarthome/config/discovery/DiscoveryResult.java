package org.eclipse.smarthome.config.discovery;

import java.util.Map;

import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;

/**
 * Stand-in for Eclipse SmartHome's DiscoveryResult: a thing found, with its label, properties and bridge.
 */
public class DiscoveryResult {

	private final ThingUID thingUID;
	private final ThingUID bridgeUID;
	private final String label;
	private final Map<String, Object> properties;

	DiscoveryResult(ThingUID thingUID, ThingUID bridgeUID, String label, Map<String, Object> properties) {
		this.thingUID = thingUID;
		this.bridgeUID = bridgeUID;
		this.label = label;
		this.properties = properties;
	}

	public ThingUID getThingUID() {
		return thingUID;
	}

	public ThingTypeUID getThingTypeUID() {
		return thingUID.getThingTypeUID();
	}

	public ThingUID getBridgeUID() {
		return bridgeUID;
	}

	public String getLabel() {
		return label;
	}

	public Map<String, Object> getProperties() {
		// Returns the stored map itself, not the read-only view the real discovery result gives.
		return properties;
	}
}
