package org.eclipse.smarthome.core.thing;

/**
 * Stand-in for Eclipse SmartHome's ThingStatus (the states the handlers here report).
 */
public enum ThingStatus {
	UNINITIALIZED, ONLINE, OFFLINE
}
