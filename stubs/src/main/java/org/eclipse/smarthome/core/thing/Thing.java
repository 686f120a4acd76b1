package org.eclipse.smarthome.core.thing;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.Configuration;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandler;

/**
 * Stand-in for Eclipse SmartHome's Thing (and ThingImpl): a light or a bridge with its configuration,
 * properties and channels. Status and handler live only while the program runs; the rest is stored.
 */
public class Thing implements Serializable {

	private final ThingUID uid;
	private final ThingTypeUID thingTypeUID;
	private final ThingUID bridgeUID;
	private final Configuration configuration;
	private final List<Channel> channels;
	private String label;
	private Map<String, String> properties = new HashMap<String, String>();
	private transient ThingStatus status;
	private transient BaseThingHandler handler;

	public Thing(ThingUID uid, ThingTypeUID thingTypeUID, ThingUID bridgeUID, Configuration configuration,
			List<Channel> channels) {
		this.uid = uid;
		this.thingTypeUID = thingTypeUID;
		this.bridgeUID = bridgeUID;
		this.configuration = configuration;
		this.channels = channels;
	}

	public ThingUID getUID() {
		return uid;
	}

	public ThingTypeUID getThingTypeUID() {
		return thingTypeUID;
	}

	public ThingUID getBridgeUID() {
		return bridgeUID;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public List<Channel> getChannels() {
		return channels;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Map<String, String> getProperties() {
		// Hands out the live map, whereas the real thing returns an unmodifiable copy.
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		// Keeps the caller's map itself, whereas the real thing copies it.
		this.properties = properties;
	}

	public ThingStatus getStatus() {
		return status == null ? ThingStatus.UNINITIALIZED : status;
	}

	public void setStatus(ThingStatus status) {
		this.status = status;
	}

	public BaseThingHandler getHandler() {
		return handler;
	}

	public void setHandler(BaseThingHandler handler) {
		this.handler = handler;
	}

	@Override
	public String toString() {
		return uid + " (" + label + ")";
	}
}
