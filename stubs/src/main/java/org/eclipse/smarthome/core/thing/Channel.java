package org.eclipse.smarthome.core.thing;

import java.io.Serializable;

/**
 * Stand-in for Eclipse SmartHome's Channel of a thing.
 */
public class Channel implements Serializable {

	private final ChannelUID uid;

	public Channel(ChannelUID uid) {
		this.uid = uid;
	}

	public ChannelUID getUID() {
		return uid;
	}
}
