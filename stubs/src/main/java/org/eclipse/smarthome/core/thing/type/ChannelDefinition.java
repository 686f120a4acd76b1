package org.eclipse.smarthome.core.thing.type;

/**
 * Stand-in for Eclipse SmartHome's ChannelDefinition: a channel id of a thing type and its channel type.
 */
public class ChannelDefinition {

	private final String id;
	private final ChannelTypeUID channelTypeUID;

	public ChannelDefinition(String id, ChannelTypeUID channelTypeUID) {
		this.id = id;
		this.channelTypeUID = channelTypeUID;
	}

	public String getId() {
		return id;
	}

	public ChannelTypeUID getChannelTypeUID() {
		return channelTypeUID;
	}
}
