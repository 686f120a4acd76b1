package org.eclipse.smarthome.core.thing.type;

/**
 * Stand-in for Eclipse SmartHome's ChannelTypeProvider.
 */
public interface ChannelTypeProvider {

	/** The channel type, or null if this provider does not know it. */
	ChannelType getChannelType(ChannelTypeUID channelTypeUID);
}
