package de.eq3.eshlight.runtime;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.smarthome.core.thing.type.ChannelType;
import org.eclipse.smarthome.core.thing.type.ChannelTypeProvider;
import org.eclipse.smarthome.core.thing.type.ChannelTypeUID;

/**
 * {@link SimpleXMLChannelTypeProvider} provides the channel types of the lightify and hue bindings, read from
 * the resource <code>/eshlight/channel-types.txt</code> (one UID a line). Like
 * {@link SimpleXMLThingTypeProvider} it reads the types of both bindings whatever binding is named.
 */
public class SimpleXMLChannelTypeProvider implements ChannelTypeProvider {

	private final Map<ChannelTypeUID, ChannelType> channelTypes = new HashMap<ChannelTypeUID, ChannelType>();

	public void readChannelTypeDescriptions(String bindingName) {
		for (String[] line : SimpleXMLConfigurationDescriptionProvider.readLines("/eshlight/channel-types.txt")) {
			// Only the first field of each line is used. Each type is an empty ChannelType, so the
			// provider only tells which UIDs exist. Reading again puts the same UIDs again.
			channelTypes.put(new ChannelTypeUID(line[0]), new ChannelType());
		}
	}

	@Override
	public ChannelType getChannelType(ChannelTypeUID channelTypeUID) {
		// Null for a UID not in the resource.
		return channelTypes.get(channelTypeUID);
	}
}
