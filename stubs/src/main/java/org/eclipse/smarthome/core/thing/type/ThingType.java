package org.eclipse.smarthome.core.thing.type;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.eclipse.smarthome.core.thing.ThingTypeUID;

/**
 * Stand-in for Eclipse SmartHome's ThingType. Of its constructor's arguments the runtime uses the UID, the
 * channel definitions and the URI of the config description.
 */
public class ThingType {

	private final ThingTypeUID uid;
	private final List<ChannelDefinition> channelDefinitions;
	private final URI configDescriptionURI;

	public ThingType(ThingTypeUID uid, List<String> supportedBridgeTypeUIDs, String label, String description,
			List<ChannelDefinition> channelDefinitions, List<?> channelGroupDefinitions,
			String representationProperty, URI configDescriptionURI) {
		this.uid = uid;
		// Keeps the list as given, still modifiable; Eclipse SmartHome wraps it unmodifiable.
		this.channelDefinitions = channelDefinitions == null ? Collections.<ChannelDefinition> emptyList()
				: channelDefinitions;
		this.configDescriptionURI = configDescriptionURI;
	}

	public ThingTypeUID getUID() {
		return uid;
	}

	public List<ChannelDefinition> getChannelDefinitions() {
		return channelDefinitions;
	}

	public URI getConfigDescriptionURI() {
		return configDescriptionURI;
	}
}
