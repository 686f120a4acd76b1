package org.eclipse.smarthome.core.thing;

/**
 * Stand-in for Eclipse SmartHome's ThingRegistry, the service handlers look things up in.
 */
public interface ThingRegistry {

	Thing get(ThingUID uid);
}
