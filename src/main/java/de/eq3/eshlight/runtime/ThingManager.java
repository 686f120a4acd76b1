/*
 * Links registry things to handlers, and handlers back to the rest of the runtime. thingAdded
 * checks the required config parameters. It then has the first factory that supports the thing's
 * type create a handler, wires this manager in as the handler's callback, attaches the handler and
 * initializes it. thingRemoved detaches the handler and disposes it. As the handlers' callback,
 * the manager posts a ChannelStateEvent for each state and a ThingStatusInfoChangedEvent only when
 * a status really changes. It also stores updated things through the managed provider. The event
 * publisher, registry and provider arrive through setters and must be set before commands or
 * callbacks come in.
 */
package de.eq3.eshlight.runtime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;
import org.eclipse.smarthome.config.core.ConfigDescriptionRegistry;
import org.eclipse.smarthome.core.events.EventPublisher;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.ManagedThingProvider;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingStatus;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandler;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandlerFactory;
import org.eclipse.smarthome.core.thing.binding.ThingHandlerCallback;
import org.eclipse.smarthome.core.thing.events.ThingStatusInfoChangedEvent;
import org.eclipse.smarthome.core.thing.internal.ThingRegistryImpl;
import org.eclipse.smarthome.core.thing.internal.ThingTracker;
import org.eclipse.smarthome.core.thing.type.ThingType;
import org.eclipse.smarthome.core.thing.type.ThingTypeRegistry;
import org.eclipse.smarthome.core.types.Command;
import org.eclipse.smarthome.core.types.State;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gives each thing of the registry a handler from the factory that supports its type (once the required
 * parameters of its config description are set), passes commands to the handlers, posts what they report
 * (status changes, channel states) and stores a thing whose configuration they changed.
 */
public class ThingManager implements ThingTracker, ThingHandlerCallback {

	private Logger logger = LoggerFactory.getLogger(ThingManager.class);

	private final ThingTypeRegistry thingTypeRegistry;
	private final ConfigDescriptionRegistry configDescriptionRegistry;
	private final List<BaseThingHandlerFactory> handlerFactories = new CopyOnWriteArrayList<BaseThingHandlerFactory>();
	/**
	 * Null until setEventPublisher is called; stateUpdated and statusUpdated post through it.
	 */
	private EventPublisher eventPublisher;
	private ThingRegistryImpl thingRegistry;
	private ManagedThingProvider managedThingProvider;

	public ThingManager(ThingTypeRegistry thingTypeRegistry, ConfigDescriptionRegistry configDescriptionRegistry) {
		this.thingTypeRegistry = thingTypeRegistry;
		this.configDescriptionRegistry = configDescriptionRegistry;
	}

	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}

	public void setThingRegistry(ThingRegistryImpl thingRegistry) {
		this.thingRegistry = thingRegistry;
	}

	public void setManagedThingProvider(ManagedThingProvider managedThingProvider) {
		this.managedThingProvider = managedThingProvider;
	}

	public void addThingHandlerFactory(BaseThingHandlerFactory handlerFactory) {
		handlerFactories.add(handlerFactory);
	}

	@Override
	public void thingAdded(Thing thing) {
		ThingType thingType = thingTypeRegistry.getThingType(thing.getThingTypeUID());
		// A required parameter counts as missing only when its configured value is null. A default
		// from the description does not fill it, so a thing without the parameter gets no handler
		// at all.
		for (ConfigDescriptionParameter parameter : configDescriptionRegistry
				.getConfigDescription(thingType == null ? null : thingType.getConfigDescriptionURI())) {
			if (parameter.isRequired() && thing.getConfiguration().get(parameter.getName()) == null) {
				logger.warn("{} lacks the parameter {}: no handler", thing.getUID(), parameter.getName());
				return;
			}
		}
		for (BaseThingHandlerFactory factory : handlerFactories) {
			if (factory.supportsThingType(thing.getThingTypeUID())) {
				BaseThingHandler handler = factory.createHandler(thing);
				// The callback is set before initialize, so a handler may report status or state
				// from its initialize onward.
				handler.setCallback(this);
				// Attached before initialize, so sendCommand can already reach the handler while
				// it starts.
				thing.setHandler(handler);
				handler.initialize();
				return;
			}
		}
		logger.warn("No handler factory for {}", thing.getUID());
	}

	@Override
	public void thingRemoved(Thing thing) {
		BaseThingHandler handler = thing.getHandler();
		if (handler != null) {
			// Detached before dispose, so sendCommand no longer finds a handler that is shutting
			// down.
			thing.setHandler(null);
			handler.dispose();
		}
	}

	public void sendCommand(ChannelUID channelUID, Command command) {
		Thing thing = thingRegistry.get(channelUID.getThingUID());
		// Commands for an unknown thing, or for a thing left without a handler (for example, one
		// missing a required parameter), are logged and dropped.
		if (thing == null || thing.getHandler() == null) {
			logger.warn("No handler for {}: {} dropped", channelUID, command);
			return;
		}
		thing.getHandler().handleCommand(channelUID, command);
	}

	@Override
	public void stateUpdated(ChannelUID channelUID, State state) {
		eventPublisher.post(new ChannelStateEvent(channelUID, state));
	}

	@Override
	public void statusUpdated(Thing thing, ThingStatus status) {
		// Repeated reports of the same status change nothing. A handler that reports ONLINE on
		// every poll yields one event, not one per poll.
		if (thing.getStatus() != status) {
			thing.setStatus(status);
			eventPublisher.post(new ThingStatusInfoChangedEvent(thing.getUID(), status));
		}
	}

	@Override
	public void thingUpdated(Thing thing) {
		// Only things still in the registry are stored, so an update for a thing already removed
		// is ignored.
		if (thingRegistry.get(thing.getUID()) != null) {
			managedThingProvider.update(thing);
		}
	}
}
