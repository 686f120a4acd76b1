package org.eclipse.smarthome.core.thing.type;

/**
 * Stand-in for Eclipse SmartHome's ChannelType. Things get a channel only of a known channel type; nothing
 * else of the type is used here.
 */
public class ChannelType {
}
