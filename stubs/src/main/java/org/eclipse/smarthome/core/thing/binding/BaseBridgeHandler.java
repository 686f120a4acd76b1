package org.eclipse.smarthome.core.thing.binding;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.smarthome.config.discovery.DiscoveryResultBuilder;
import org.eclipse.smarthome.config.discovery.DiscoveryService;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.eclipse.smarthome.core.types.Command;
import org.osgi.framework.ServiceRegistry;

/**
 * Stand-in for Eclipse SmartHome's BaseBridgeHandler, with what the Hue and Lightify gateways here share: the
 * bridge's lights are polled at a fixed delay, and a light discovery (a service of the binding) reports the
 * lights without a thing: each one new to this handler, and on a scan every one.
 */
public abstract class BaseBridgeHandler extends BaseThingHandler {

	private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor();
	private final Set<ThingUID> seen = ConcurrentHashMap.newKeySet();
	private final DiscoveryService lightDiscovery;

	public BaseBridgeHandler(Thing thing) {
		super(thing);
		lightDiscovery = new DiscoveryService(thing.getUID().getBindingId()) {
			@Override
			public void startScan() {
				pollIfRunning(true);
			}
		};
	}

	/** Registers the light discovery and polls now and then every so many seconds. */
	protected void startPolling(int seconds) {
		ServiceRegistry.getInstance().registerService(DiscoveryService.class.getName(), lightDiscovery, null);
		poller.scheduleWithFixedDelay(() -> pollIfRunning(false), 0, seconds, TimeUnit.SECONDS);
	}

	@Override
	public void dispose() {
		poller.shutdownNow();
	}

	@Override
	public void handleCommand(ChannelUID channelUID, Command command) {
	}

	private synchronized void pollIfRunning(boolean scan) {
		if (!poller.isShutdown()) {
			poll(scan);
		}
	}

	/** Lists the bridge's lights, each through {@link #lightListed}. */
	protected abstract void poll(boolean scan);

	/**
	 * The handler of the light's thing, or null: then the light is reported to the light discovery if it is
	 * new to this handler or this is a scan.
	 */
	protected BaseThingHandler lightListed(ThingUID uid, String label, Map<String, Object> properties, boolean scan) {
		Thing light = getThingByUID(uid);
		boolean isNew = seen.add(uid);
		if (light != null) {
			return light.getHandler();
		}
		if (isNew || scan) {
			lightDiscovery.thingDiscovered(DiscoveryResultBuilder.create(uid).withBridge(thing.getUID())
					.withLabel(label).withProperties(properties).build());
		}
		return null;
	}
}
