package org.eclipse.smarthome.core.thing.type;

import org.eclipse.smarthome.core.thing.UID;

/**
 * Stand-in for Eclipse SmartHome's ChannelTypeUID: <code>binding:channelType</code>.
 */
public class ChannelTypeUID extends UID {

	public ChannelTypeUID(String uid) {
		super(uid);
	}
}
