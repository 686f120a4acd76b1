package org.eclipse.smarthome.core.thing.type;

import java.net.URI;
import java.util.List;

import org.eclipse.smarthome.core.thing.ThingTypeUID;

/**
 * Stand-in for Eclipse SmartHome's BridgeType: the thing type of a gateway.
 */
public class BridgeType extends ThingType {

	public BridgeType(ThingTypeUID uid, List<String> supportedBridgeTypeUIDs, String label, String description,
			List<ChannelDefinition> channelDefinitions, List<?> channelGroupDefinitions,
			String representationProperty, URI configDescriptionURI) {
		// The super constructor here drops label and description, which the library's ThingType
		// keeps.
		super(uid, supportedBridgeTypeUIDs, label, description, channelDefinitions, channelGroupDefinitions,
				representationProperty, configDescriptionURI);
	}
}
