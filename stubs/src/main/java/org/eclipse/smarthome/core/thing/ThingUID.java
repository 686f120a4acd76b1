package org.eclipse.smarthome.core.thing;

/**
 * Stand-in for Eclipse SmartHome's ThingUID: <code>binding:type:id</code>, or
 * <code>binding:type:bridgeId:id</code> for a thing behind a bridge.
 */
public class ThingUID extends UID {

	public ThingUID(String uid) {
		super(uid);
	}

	public ThingUID(ThingTypeUID thingTypeUID, String id) {
		super(thingTypeUID.getAsString() + ":" + id);
	}

	public ThingUID(ThingTypeUID thingTypeUID, ThingUID bridgeUID, String id) {
		super(thingTypeUID.getAsString() + ":" + bridgeUID.getId() + ":" + id);
	}

	public ThingTypeUID getThingTypeUID() {
		String[] segments = getSegments();
		return new ThingTypeUID(segments[0], segments[1]);
	}

	public String getId() {
		String[] segments = getSegments();
		return segments[segments.length - 1];
	}
}
