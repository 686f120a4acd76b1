package org.eclipse.smarthome.core.thing.binding;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;
import org.eclipse.smarthome.config.core.Configuration;
import org.eclipse.smarthome.core.thing.Channel;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.internal.Activator;
import org.eclipse.smarthome.core.thing.type.ChannelDefinition;
import org.eclipse.smarthome.core.thing.type.ThingType;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for Eclipse SmartHome's BaseThingHandlerFactory (with ThingFactory): creates the things of its
 * binding from their thing types (registries bound in {@link Activator}) and their handlers.
 */
public abstract class BaseThingHandlerFactory {

	private final Logger logger = LoggerFactory.getLogger(BaseThingHandlerFactory.class);

	/**
	 * Nothing to do without an OSGi container: the runtime binds the registries in {@link Activator}.
	 */
	public void activate(ComponentContext componentContext) {
	}

	public abstract boolean supportsThingType(ThingTypeUID thingTypeUID);

	public abstract BaseThingHandler createHandler(Thing thing);

	/**
	 * A new thing of the type: the configuration completed with the defaults of the type's config
	 * description, a channel for each channel definition whose channel type is known. Null for an unknown
	 * thing type.
	 */
	public Thing createThing(ThingTypeUID thingTypeUID, Configuration configuration, ThingUID thingUID,
			ThingUID bridgeUID) {
		ThingType thingType = Activator.getThingTypeRegistry().getThingType(thingTypeUID);
		if (thingType == null) {
			return null;
		}
		for (ConfigDescriptionParameter parameter : Activator.getConfigDescriptionRegistry()
				.getConfigDescription(thingType.getConfigDescriptionURI())) {
			if (parameter.getDefault() != null && configuration.get(parameter.getName()) == null) {
				// Every default is parsed as a BigDecimal, so a non-numeric one throws; the real
				// factory converts by parameter type.
				configuration.put(parameter.getName(), new BigDecimal(parameter.getDefault()));
			}
		}
		List<Channel> channels = new ArrayList<Channel>();
		for (ChannelDefinition definition : thingType.getChannelDefinitions()) {
			if (Activator.getChannelTypeRegistry().getChannelType(definition.getChannelTypeUID()) != null) {
				channels.add(new Channel(new ChannelUID(thingUID, definition.getId())));
			} else {
				logger.warn("Channel type {} of {} unknown: no channel {}", definition.getChannelTypeUID(),
						thingTypeUID, definition.getId());
			}
		}
		return new Thing(thingUID, thingTypeUID, bridgeUID, configuration, channels);
	}
}
