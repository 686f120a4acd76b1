package org.eclipse.smarthome.core.thing.binding;

import java.util.Map;

import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingRegistry;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.types.Command;
import org.eclipse.smarthome.core.types.State;
import org.osgi.framework.ServiceRegistry;

/**
 * Stand-in for Eclipse SmartHome's ThingHandler and BaseThingHandler: the handler of one thing, created by a
 * {@link BaseThingHandlerFactory}. It looks other things up in the {@link ThingRegistry} service.
 */
public abstract class BaseThingHandler {

	protected final Thing thing;
	private ThingHandlerCallback callback;

	public BaseThingHandler(Thing thing) {
		this.thing = thing;
	}

	public void setCallback(ThingHandlerCallback callback) {
		this.callback = callback;
	}

	public abstract void initialize();

	public void dispose() {
	}

	public abstract void handleCommand(ChannelUID channelUID, Command command);

	public void handleConfigurationUpdate(Map<String, Object> configurationParameters) {
		// Stores without validating or re-initializing, unlike the real handler.
		thing.getConfiguration().getProperties().putAll(configurationParameters);
		updateThing();
	}

	protected void updateState(String channelId, State state) {
		callback.stateUpdated(new ChannelUID(thing.getUID(), channelId), state);
	}

	protected void updateStatus(ThingStatus status) {
		callback.statusUpdated(thing, status);
	}

	/** Stores the thing (its configuration changed). */
	protected void updateThing() {
		callback.thingUpdated(thing);
	}

	protected Thing getThingByUID(ThingUID uid) {
		return ((ThingRegistry) ServiceRegistry.getInstance().getService(ThingRegistry.class.getName())).get(uid);
	}

	/** The handler of this thing's bridge, or null. */
	protected BaseThingHandler getBridgeHandler() {
		Thing bridge = getThingByUID(thing.getBridgeUID());
		return bridge == null ? null : bridge.getHandler();
	}
}
