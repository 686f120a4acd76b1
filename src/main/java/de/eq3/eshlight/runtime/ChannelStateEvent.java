package de.eq3.eshlight.runtime;

import org.eclipse.smarthome.core.events.Event;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.types.State;

/**
 * A channel of a thing reports a new state (posted by the {@link ThingManager}).
 */
public class ChannelStateEvent implements Event {

	private final ChannelUID channelUID;
	private final State state;

	/**
	 * Holds the state as the handler reported it. Both fields are fixed once built.
	 */
	public ChannelStateEvent(ChannelUID channelUID, State state) {
		this.channelUID = channelUID;
		this.state = state;
	}

	public ChannelUID getChannelUID() {
		return channelUID;
	}

	public State getState() {
		return state;
	}
}
