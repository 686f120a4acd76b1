package org.eclipse.smarthome.core.types;

/**
 * Stand-in for Eclipse SmartHome's Command: a value sent to a channel.
 */
public interface Command {
}
