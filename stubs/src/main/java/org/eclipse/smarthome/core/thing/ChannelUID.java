package org.eclipse.smarthome.core.thing;

/**
 * Stand-in for Eclipse SmartHome's ChannelUID: the thing's UID and the channel id.
 */
public class ChannelUID extends UID {

	public ChannelUID(ThingUID thingUID, String id) {
		super(thingUID.getAsString() + ":" + id);
	}

	public String getId() {
		String uid = getAsString();
		return uid.substring(uid.lastIndexOf(':') + 1);
	}

	public ThingUID getThingUID() {
		String uid = getAsString();
		return new ThingUID(uid.substring(0, uid.lastIndexOf(':')));
	}
}
