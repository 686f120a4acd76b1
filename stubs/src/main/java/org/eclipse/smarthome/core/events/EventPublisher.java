package org.eclipse.smarthome.core.events;

/**
 * Stand-in for Eclipse SmartHome's EventPublisher.
 */
public interface EventPublisher {

	void post(Event event);
}
