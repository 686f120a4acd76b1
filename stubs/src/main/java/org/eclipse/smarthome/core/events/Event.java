package org.eclipse.smarthome.core.events;

/**
 * Stand-in for Eclipse SmartHome's Event: what an {@link EventPublisher} posts (the classes name the kind).
 */
public interface Event {
}
