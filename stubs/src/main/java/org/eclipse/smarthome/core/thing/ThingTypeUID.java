package org.eclipse.smarthome.core.thing;

/**
 * Stand-in for Eclipse SmartHome's ThingTypeUID: <code>binding:type</code>.
 */
public class ThingTypeUID extends UID {

	public ThingTypeUID(String uid) {
		super(uid);
	}

	public ThingTypeUID(String bindingId, String thingTypeId) {
		super(bindingId + ":" + thingTypeId);
	}

	public String getId() {
		return getSegments()[1];
	}
}
