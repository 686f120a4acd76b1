/*
 * Assembles a small Eclipse SmartHome runtime outside OSGi and exposes it through one lazily
 * created singleton. Bindings go in through addBinding before initialize, because initialize
 * passes the collected handler factories to the thing manager and the inbox only once. initialize
 * wires config-description, channel-type and thing-type registries, a MapDB-backed managed thing
 * provider, the thing registry, a ThingManager and an inbox, then listens to ServiceRegistry so
 * that DiscoveryService objects reach the discovery registry through addingService. scan and
 * findGateway raise a class-wide scanning flag that a NewThingChecker thread lowers once its
 * bridge settles, while the query methods filter the registry's things by binding id.
 */
package de.eq3.eshlight.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.config.core.ConfigDescriptionProvider;
import org.eclipse.smarthome.config.core.ConfigDescriptionRegistry;
import org.eclipse.smarthome.config.discovery.DiscoveryResultBuilder;
import org.eclipse.smarthome.config.discovery.DiscoveryService;
import org.eclipse.smarthome.config.discovery.ScanListener;
import org.eclipse.smarthome.config.discovery.internal.DiscoveryServiceRegistryImpl;
import org.eclipse.smarthome.core.events.EventPublisher;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.ManagedThingProvider;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingRegistry;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.thing.binding.BaseThingHandlerFactory;
import org.eclipse.smarthome.core.thing.internal.Activator;
import org.eclipse.smarthome.core.thing.internal.ThingRegistryImpl;
import org.eclipse.smarthome.core.thing.type.ChannelTypeRegistry;
import org.eclipse.smarthome.core.thing.type.ThingTypeRegistry;
import org.eclipse.smarthome.core.types.Command;
import org.eclipse.smarthome.storage.mapdb.internal.MapDbStorageService;
import org.osgi.framework.ServiceRegistry;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the ScanListener for every scan it starts and as the ServiceRegistry listener that
 * forwards DiscoveryService objects into the discovery registry.
 */
public class ESHLightRuntime implements ScanListener, ServiceTrackerCustomizer {
	
	private Logger logger = LoggerFactory.getLogger(ESHLightRuntime.class);

	private DiscoveryServiceRegistryImpl discoveryServiceRegistry;
	private ThingTypeRegistry thingTypeRegistry;

	/**
	 * Null until initialize runs; getThings and both filtering methods check for that, while
	 * getThing, deleteThing and sendCommand expect initialize to have run.
	 */
	ThingRegistryImpl thingRegistry;
	private ThingManager manager;
	private AbstractInBox inbox;
	private MapDbStorageService mapDbStorageService;
	private ManagedThingProvider managedThingProvider;

	/**
	 * Filled together by addBinding, so entries at the same index belong to one binding;
	 * initialize reads handlerFactories.
	 */
	private List<String> bindingIds = new ArrayList<String>();
	private List<BaseThingHandlerFactory> handlerFactories = new ArrayList<BaseThingHandlerFactory>();
	private List<DiscoveryService> discoveryServices = new ArrayList<DiscoveryService>();
	// Singleton

	private static class SingletonHolder {

		/**
		 * Singleton instance.
		 */
		private final static ESHLightRuntime instance = new ESHLightRuntime();
	}

	/**
	 * Private so that the holder class creates the only instance, on the first getInstance call.
	 */
	private ESHLightRuntime() {
	}

	/**
	 * Returns the singleton instance.
	 * 
	 * @return the singleton instance
	 */
	public static ESHLightRuntime getInstance() {
		// return the singleton
		return SingletonHolder.instance;
	}

	/**
	 * Handler factories must be added through addBinding before this call, because they are handed
	 * to the manager and the inbox only here.
	 */
	public void initialize(EventPublisher thingEventPublisher) {

		// Register Config Descriptions
		ConfigDescriptionRegistry configDescriptionRegistry = new ConfigDescriptionRegistry();
		ConfigDescriptionProvider simpleXMLConfigurationDescriptionProvider = new SimpleXMLConfigurationDescriptionProvider();
		configDescriptionRegistry
				.addConfigDescriptionProvider(simpleXMLConfigurationDescriptionProvider);

		// Register Thing and Channel types
		ChannelTypeRegistry channelTypeRegistry = new ChannelTypeRegistry();
		SimpleXMLChannelTypeProvider channelTypeProvider = new SimpleXMLChannelTypeProvider();
		// The thing type provider shown here ignores its argument and loads its whole fixed set of
		// types.
		channelTypeProvider.readChannelTypeDescriptions("lightify");
		channelTypeRegistry.addChannelTypeProvider(channelTypeProvider);

		SimpleXMLThingTypeProvider thingTypeProvider = new SimpleXMLThingTypeProvider();
		thingTypeProvider.readThingTypeDescriptions("lightify");
		thingTypeRegistry = new ThingTypeRegistry();
		thingTypeRegistry.addThingTypeProvider(thingTypeProvider);
		// Registered under the interface's class name so code looking it up in ServiceRegistry by
		// that name finds this registry.
		ServiceRegistry.getInstance().registerService(
				ThingTypeRegistry.class.getName(), thingTypeRegistry, null);

		for (BaseThingHandlerFactory factory : handlerFactories) {
		}

		thingRegistry = new ThingRegistryImpl();

		ServiceRegistry.getInstance().registerService(
				ThingRegistry.class.getName(), thingRegistry, null);

		managedThingProvider = new ManagedThingProvider();

		// The manager gets the type and config registries, the event publisher, the thing registry
		// and the managed provider before any thing is added.
		manager = new ThingManager(thingTypeRegistry, configDescriptionRegistry);
		manager.setEventPublisher(thingEventPublisher);
		manager.setThingRegistry(thingRegistry);
		manager.setManagedThingProvider(managedThingProvider);

		inbox = new AllwaysApproveInBox(thingTypeRegistry, thingRegistry,
				configDescriptionRegistry);

		// Each factory goes to both the inbox and the manager; the inbox needs it to create things
		// from discovery results and the manager to create handlers.
		for (BaseThingHandlerFactory handlerFactory : handlerFactories) {
			inbox.addThingHandlerFactory(handlerFactory);
			manager.addThingHandlerFactory(handlerFactory);
		}

		// Binds the registries into the static Activator so framework code that reaches them
		// through it sees these instances.
		Activator.bindThingTypeRegistry(thingTypeRegistry);
		Activator.bindChannelTypeRegistry(channelTypeRegistry);
		Activator.bindConfigDescriptionRegistry(configDescriptionRegistry);

		mapDbStorageService = new MapDbStorageService();
		// Storage is activated before the managed provider gets it, so stored things can be read
		// once the provider is added to the registry.
		mapDbStorageService.activate();
		managedThingProvider.setStorageService(mapDbStorageService);
		thingRegistry.setManagedProvider(managedThingProvider);
		thingRegistry.addProvider(managedThingProvider);
		// The manager tracks added and removed things, and the inbox hears registry changes.
		thingRegistry.addThingTracker(manager);
		thingRegistry.addRegistryChangeListener(inbox);
		thingRegistry.setEventPublisher(thingEventPublisher);

		discoveryServiceRegistry = new DiscoveryServiceRegistryImpl();
		discoveryServiceRegistry.addDiscoveryListener(inbox);
		// Registered last, because addingService writes into discoveryServiceRegistry, which
		// exists only from the line above.
		ServiceRegistry.getInstance().addListener(this);
	}

	public void addBinding(String bindingId,
			BaseThingHandlerFactory handlerFactory,
			DiscoveryService discoveryService) {
		bindingIds.add(bindingId);
		handlerFactories.add(handlerFactory);
		discoveryServices.add(discoveryService);
		// The service reaches the discovery registry only through addingService, which needs
		// initialize to have registered this listener.
		ServiceRegistry.getInstance().registerService(
				DiscoveryService.class.getName(), discoveryService, null);
	}

	public void scan(String bindingId) {
		// Flag and binding id are set before the scan starts, so onFinished and onErrorOccurred
		// see the right binding id.
		synchronized (ESHLightRuntime.class) {
			scanning = new Boolean(true);
			scanBindingId = bindingId;
		}
		discoveryServiceRegistry.startScan(bindingId, this);
	}

	/**
	 * Returns null before initialize; the NewThingChecker constructor calls size() on the result,
	 * so checkers need an initialized runtime.
	 */
	public Collection<Thing> getThings() {
		if (thingRegistry != null) {
			return thingRegistry.getAll();
		}
		return null;
	}

	@Override
	public void onFinished() {
		logger.debug("TestBridgeDiscovery: onFinished");
		Thread checker = new Thread(new NewThingChecker(this, scanBindingId)); 
		scanBindingId=null;
		checker.start();
	}

	@Override
	public void onErrorOccurred(Exception exception) {
		// Unlike onFinished, no checker runs here, so the flag is lowered at once.
		logger.warn("scan of {} failed: {}", scanBindingId, exception.toString());
		setScanning(new Boolean(false));
	}

	@Override
	public void addingService(Object service) {
		// Services of any other type are ignored.
		if (service instanceof DiscoveryService) {
			discoveryServiceRegistry.addDiscoveryService(
					(DiscoveryService) service);
		}
	}

	/**
	 * A thing counts as a bridge here when it has no bridge UID and its UID carries the given
	 * binding id; the list is empty before initialize.
	 */
	public List<Thing> getBridges(String bindingId) {
		List<Thing> bridges = new ArrayList<Thing>();
		if (thingRegistry != null) {
			for (Thing thing : thingRegistry.getAll()) {
				if (thing.getBridgeUID() == null) {
					if (thing.getUID().getBindingId().equals(bindingId)) {
						bridges.add(thing);
					}
				}
			}
		}
		return bridges;
	}

	public void sendCommand(ChannelUID channelUID, Command command) {
		manager.sendCommand(channelUID, command);

	}

	public Thing getThing(String thingUID) {
		// Parses the string into a ThingUID and looks it up in the registry.
		return thingRegistry.get(new ThingUID(thingUID));
	}

	/**
	 * Same binding-id filter as getBridges but keeps bridged things too; empty before initialize.
	 */
	public List<Thing> getThings(String bindingId) {
		List<Thing> things = new ArrayList<Thing>();
		if (thingRegistry != null) {
			for (Thing thing : thingRegistry.getAll()) {
				if (thing.getUID().getBindingId().equals(bindingId)) {
					things.add(thing);
				}
			}
		}
		return things;
	}

	public void deleteThing(Thing thing) {
		thingRegistry.remove(thing.getUID());
	}

	
	/**
	 * Static, so shared by every NewThingChecker and caller; read and written under the class
	 * lock.
	 */
	private static Boolean scanning = new Boolean(false);
	private static String scanBindingId;

	public boolean isScanning() {
		boolean ret = false;
		synchronized(ESHLightRuntime.class) {
			// Auto-unboxes the Boolean inside the lock.
			ret=scanning;
		}
		return ret;
	}

	public void setScanning(Boolean scanning) {
		synchronized (ESHLightRuntime.class) {
			ESHLightRuntime.scanning = scanning;
		}
	}

	/**
	 * Builds a discovery result from the type UID and id, with label and properties, and hands it
	 * straight to the inbox instead of running a scan.
	 */
	public void findGateway(String bindingId, ThingTypeUID thingTypeUID,
			String id, String label, Map<String, Object> properties) {
		setScanning(new Boolean(true));
		scanBindingId = bindingId;
		
		// The checker is constructed on this thread before the inbox add, so its baseline thing
		// count excludes the thing this result creates.
		Thread t = new Thread(new NewThingChecker(this, bindingId));
		t.start();
		
		inbox.add(DiscoveryResultBuilder
				.create(new ThingUID(thingTypeUID, id)).withLabel(label)
				.withProperties(properties).build());

	}

}
