/*
 * Holds discovery results by thing UID until approve turns one into a registered thing. add
 * refuses a result whose thing is already in the registry; otherwise it replaces any earlier
 * result for the same UID. Because the inbox also listens to the registry, added drops a result
 * once its thing is registered. approve splits the result's properties by the parameter names of
 * the type's config description. It then has the first handler factory that supports the type
 * build the thing, and adds that thing to the registry.
 */
package de.eq3.eshlight.runtime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.smarthome.config.core.ConfigDescriptionParameter;
import org.eclipse.smarthome.config.core.ConfigDescriptionRegistry;
import org.eclipse.smarthome.config.core.Configuration;
import org.eclipse.smarthome.config.discovery.DiscoveryListener;
import org.eclipse.smarthome.config.discovery.DiscoveryResult;
import org.eclipse.smarthome.config.discovery.DiscoveryService;
import org.eclipse.smarthome.core.common.registry.RegistryChangeListener;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandlerFactory;
import org.eclipse.smarthome.core.thing.internal.ThingRegistryImpl;
import org.eclipse.smarthome.core.thing.type.ThingType;
import org.eclipse.smarthome.core.thing.type.ThingTypeRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The inbox: keeps what the discovery services find (unless the thing exists already) until it is approved,
 * and drops a result once its thing is in the registry. Approving creates the thing through the handler
 * factory of its type: the properties its config description names become its configuration, the others
 * stay properties.
 */
public abstract class AbstractInBox implements DiscoveryListener, RegistryChangeListener<Thing> {

	private Logger logger = LoggerFactory.getLogger(AbstractInBox.class);

	private final ThingTypeRegistry thingTypeRegistry;
	private final ThingRegistryImpl thingRegistry;
	private final ConfigDescriptionRegistry configDescriptionRegistry;
	/**
	 * Copy-on-write so a factory can be added while approve iterates over the list.
	 */
	private final List<BaseThingHandlerFactory> handlerFactories = new CopyOnWriteArrayList<BaseThingHandlerFactory>();
	/**
	 * Concurrent because added changes the map without taking the lock that add and approve hold.
	 */
	private final Map<ThingUID, DiscoveryResult> results = new ConcurrentHashMap<ThingUID, DiscoveryResult>();

	public AbstractInBox(ThingTypeRegistry thingTypeRegistry, ThingRegistryImpl thingRegistry,
			ConfigDescriptionRegistry configDescriptionRegistry) {
		this.thingTypeRegistry = thingTypeRegistry;
		this.thingRegistry = thingRegistry;
		this.configDescriptionRegistry = configDescriptionRegistry;
	}

	public void addThingHandlerFactory(BaseThingHandlerFactory handlerFactory) {
		handlerFactories.add(handlerFactory);
	}

	/**
	 * @return whether the result was kept (false if its thing exists already)
	 */
	public synchronized boolean add(DiscoveryResult result) {
		// The registry check keeps an existing thing from being offered again. A newer result for
		// a UID not yet registered simply replaces the stored one.
		if (thingRegistry.get(result.getThingUID()) != null) {
			return false;
		}
		results.put(result.getThingUID(), result);
		return true;
	}

	/** Creates the thing of a kept result and adds it to the registry. */
	public synchronized void approve(ThingUID thingUID) {
		// Precondition: thingUID must have a kept result.
		DiscoveryResult result = results.get(thingUID);
		ThingType thingType = thingTypeRegistry.getThingType(result.getThingTypeUID());
		if (thingType == null) {
			logger.warn("Unknown thing type of {}", thingUID);
			return;
		}
		Set<String> parameterNames = new HashSet<String>();
		// Only the parameter names are used here; required flags and defaults of the description
		// are not applied.
		for (ConfigDescriptionParameter parameter : configDescriptionRegistry
				.getConfigDescription(thingType.getConfigDescriptionURI())) {
			parameterNames.add(parameter.getName());
		}
		Configuration configuration = new Configuration();
		Map<String, String> properties = new HashMap<String, String>();
		for (Map.Entry<String, Object> property : result.getProperties().entrySet()) {
			if (parameterNames.contains(property.getKey())) {
				// Configuration values keep their types, so a number stays a Number, while
				// properties become strings through String.valueOf. For example, the uRL and
				// serialNumber from a Lightify discovery stay properties unless the type's
				// description names them.
				configuration.put(property.getKey(), property.getValue());
			} else {
				properties.put(property.getKey(), String.valueOf(property.getValue()));
			}
		}
		for (BaseThingHandlerFactory factory : handlerFactories) {
			// Only the first supporting factory is used, in the order they were added with
			// addThingHandlerFactory.
			if (factory.supportsThingType(thingType.getUID())) {
				Thing thing = factory.createThing(thingType.getUID(), configuration, thingUID, result.getBridgeUID());
				thing.setLabel(result.getLabel());
				thing.setProperties(properties);
				// approve leaves the result in results; it is removed when added is called for the
				// new thing.
				thingRegistry.add(thing);
				return;
			}
		}
		logger.warn("No handler factory for {}", thingUID);
	}

	@Override
	public void thingDiscovered(DiscoveryService source, DiscoveryResult result) {
		// add's boolean is dropped. This call goes to a subclass override of add, if there is one.
		add(result);
	}

	@Override
	public void added(Thing thing) {
		// Removing a UID the inbox never held changes nothing.
		results.remove(thing.getUID());
	}
}
