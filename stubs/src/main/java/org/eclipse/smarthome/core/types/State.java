package org.eclipse.smarthome.core.types;

/**
 * Stand-in for Eclipse SmartHome's State: a value a channel reports.
 */
public interface State {
}
