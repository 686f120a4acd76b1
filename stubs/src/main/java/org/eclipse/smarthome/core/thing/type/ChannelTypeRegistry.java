package org.eclipse.smarthome.core.thing.type;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Eclipse SmartHome's ChannelTypeRegistry: asks its providers.
 */
public class ChannelTypeRegistry {

	private final List<ChannelTypeProvider> providers = new CopyOnWriteArrayList<ChannelTypeProvider>();

	public void addChannelTypeProvider(ChannelTypeProvider provider) {
		providers.add(provider);
	}

	public ChannelType getChannelType(ChannelTypeUID channelTypeUID) {
		for (ChannelTypeProvider provider : providers) {
			// Asks without a locale; the library's providers also take one.
			ChannelType channelType = provider.getChannelType(channelTypeUID);
			if (channelType != null) {
				return channelType;
			}
		}
		return null;
	}
}
