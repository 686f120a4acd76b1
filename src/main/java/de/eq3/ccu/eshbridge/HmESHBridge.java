/*
 * A process-wide singleton that links the ESH light runtime to the virtual device layer.
 * initialize must run first. It stores the runtime and hooks one ThingDeviceListener into the
 * device holder and the Rega handler. It then registers the Lightify and Hue bindings with their
 * discovery services, starts the runtime with a ThingEventPublisher and creates a virtual device
 * for every thing the runtime already holds. The other methods forward scans, commands, lookups
 * and deletions to the runtime or to ThingDeviceService. Gateway scans and manual gateway
 * additions run on new threads and return to the caller at once.
 */
package de.eq3.ccu.eshbridge;

import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;
import de.eq3.esh.binding.lightify.LightifyBindingConstants;
import de.eq3.esh.binding.lightify.internal.LightifyHandlerFactory;
import de.eq3.esh.binding.lightify.internal.discovery.LightifyGatewayDiscovery;
import de.eq3.eshlight.runtime.ESHLightRuntime;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.smarthome.binding.hue.HueBindingConstants;
import org.eclipse.smarthome.binding.hue.internal.HueBridge;
import org.eclipse.smarthome.binding.hue.internal.HueThingHandlerFactory;
import org.eclipse.smarthome.binding.hue.internal.discovery.HueBridgeNupnpDiscovery;
import org.eclipse.smarthome.binding.hue.internal.exceptions.ApiException;
import org.eclipse.smarthome.binding.hue.internal.exceptions.LinkButtonException;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.types.Command;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.m7n.lightify.Connection;

public class HmESHBridge {
	private Logger logger = LoggerFactory.getLogger(HmESHBridge.class);

	/**
	 * Set only by initialize, so any method that touches it throws NullPointerException if it is
	 * called before initialize.
	 */
	private ESHLightRuntime runtime;
	private VirtualDeviceHolder virtualDeviceHolder;

	// nested Singleton class
	private static class SingletonHolder {
		/**
		 * The JVM initializes this holder class once, on the first getInstance call, so exactly
		 * one bridge is created lazily without explicit synchronization.
		 */
		private static final HmESHBridge instance = new HmESHBridge();
	}

	/**
	 * The constructor is private, so getInstance is the only way to obtain the bridge.
	 */
	private HmESHBridge() {
	};

	public static HmESHBridge getInstance() {
		return SingletonHolder.instance;
	}

	public void initialize(ComponentContext componentContext, VirtualDeviceHolder virtualDeviceHolder,
			VirtualDeviceHandlerRega virtualDeviceHandlerRega) {

		runtime = ESHLightRuntime.getInstance();
		this.virtualDeviceHolder = virtualDeviceHolder;
		// One listener object receives both the holder's events and the Rega handler's virtual
		// device callbacks.
		ThingDeviceListener thingDeviceListener = new ThingDeviceListener(this);
		virtualDeviceHolder.addEventListener(thingDeviceListener);
		virtualDeviceHandlerRega.addVirtualDeviceListener(thingDeviceListener);

		// Connect Runtime to Event-Handler
		final ThingEventPublisher thingEventPublisher = new ThingEventPublisher(runtime);

		final LightifyHandlerFactory lightifyHandlerFactory = new LightifyHandlerFactory();
		// Each handler factory is activated with the component context before the runtime receives
		// it together with its discovery service.
		lightifyHandlerFactory.activate(componentContext);
		// Start discovery for Lightify Bridges
		runtime.addBinding("lightify", lightifyHandlerFactory, new LightifyGatewayDiscovery());

		// Hue Binding
		final HueThingHandlerFactory hueThingHandlerFactory = new HueThingHandlerFactory();
		hueThingHandlerFactory.activate(componentContext);
		// Start discovery for Hue Bridges
		runtime.addBinding("hue", hueThingHandlerFactory, new HueBridgeNupnpDiscovery());

		// The runtime is started only after both bindings have been added, and it receives the
		// publisher created above.
		runtime.initialize(thingEventPublisher);

		// ThingDeviceService has to be initialized with the holder and handler before the loop
		// below asks it to create devices for the things the runtime already knows.
		ThingDeviceService.getInstance().init(virtualDeviceHolder, virtualDeviceHandlerRega);

		for (Thing thing : runtime.getThings()) {
			ThingDeviceService.getInstance().createDevice(thing);
		}
	}

	public void scanGateway(final String bindingId) {
		logger.debug("Start scanGateway: {}", bindingId);
		// The flag is raised before the thread starts, so isScanning reports true as soon as this
		// method returns, even if the scan has not begun yet. This method does not clear the flag.
		runtime.setScanning(new Boolean(true));
		Runnable scanner = new Runnable() {
			@Override
			public void run() {
				runtime.scan(bindingId);
			}
		};
		// Every call starts its own new thread for runtime.scan.
		new Thread(scanner).start();
	}

	public boolean isScanning() {
		return runtime.isScanning();
	}

	public void scanDevices(String bindingId) {
		logger.debug("Scan Devices");
	}

	/**
	 * Returns the address of a known gateway for "hue" or "lightify". It returns null for any
	 * other binding id or when no bridge exists. When there are several bridges, the loop keeps
	 * the value of the last one.
	 */
	public String getGatewayIP(String bindingId) {
		String bridgeIP = null;

		List<Thing> bridges = null;
		if (bindingId.equals("hue")) {
			bridges = runtime.getBridges("hue");
			if (bridges != null) {
				for (Thing thing : bridges) {
					bridgeIP = (String) thing.getConfiguration().get("ipAddress");
				}
			}
		} else if (bindingId.equals("lightify")) {
			bridges = runtime.getBridges("lightify");
			if (bridges != null) {
				for (Thing thing : bridges) {
					bridgeIP = thing.getProperties().get("uRL");
					try {
						URL url = new URL(bridgeIP);
						bridgeIP = url.getHost();
					} catch (MalformedURLException e) {
						e.printStackTrace();
						// A malformed URL gives null for this bridge, but a later bridge in the
						// list can still overwrite that result.
						bridgeIP = null;
					}
				}
			}
		}

		return bridgeIP;
	}

	public int getLightifyThingCount() {
		return runtime.getThings("lightify").size();
	}

	public int getHueThingCount() {
		return runtime.getThings("hue").size();
	}

	public void sendCommand(ChannelUID channelUID, Command command) {
		runtime.sendCommand(channelUID, command);
	}

	public VirtualDevice getDevice(final String name) {
		return ThingDeviceService.getInstance().getDevice(name);
	}

	public List<Thing> getDevices(final String bindingName) {
		return runtime.getThings(bindingName);
	}

	/**
	 * The result is true exactly when ThingDeviceService returns a non-null device for the name.
	 */
	public boolean isDeviceAvailable(String name) {
		boolean ret = false;
		if (getDevice(name) != null) {
			ret = true;
		}
		return ret;
	}

	/**
	 * The argument must be a ThingDevice; any other VirtualDevice type fails with a
	 * ClassCastException in the log call, before the runtime is reached.
	 */
	public void deleteThing(VirtualDevice virtualDevice) {
		logger.debug("delete thing {}", ((ThingDevice) virtualDevice).getThing());
		runtime.deleteThing(((ThingDevice) virtualDevice).getThing());
	}

	public void addGateway(final String bindingId, final String ip) {
		if (bindingId.equals("lightify")) {
			final Map<String, Object> properties = new HashMap<String, Object>(2);
			properties.put("uRL", "http://" + ip + ":80");
			// The serial number is fixed, so every manually added Lightify gateway is passed the
			// same serial, and the same string fills two of the findGateway arguments.
			properties.put("serialNumber", "OL-BRG-0001");
			try {
				URL checkURL = new URL((String) properties.get("uRL"));
				// Opening and then closing a Connection checks that the host resolves and accepts
				// a connection. The gateway is registered only if this succeeds; otherwise the
				// matching catch logs the URL.
				Connection connection = new Connection(InetAddress.getByName(checkURL.getHost()));
				connection.close();

				Runnable scanner = new Runnable() {
					@Override
					public void run() {
						runtime.findGateway(bindingId, LightifyBindingConstants.THING_TYPE_BRIDGE,
								"OL-BRG-0001", "OL-BRG-0001", properties);
					}
				};
				new Thread(scanner).start();
			} catch (MalformedURLException e) {
				logger.error("MalformedURLException: {} ", properties.get("uRL"));
			} catch (UnknownHostException e) {
				logger.error("UnknownHostException: {} ", properties.get("uRL"));
			} catch (IOException e) {
				logger.error("IOException: {} ", properties.get("uRL"));
			}

		} else if (bindingId.equals("hue")) {
			// check ip
			Runnable ipValidator = new Runnable() {
				@Override
				public void run() {
					// Pairing with a Hue bridge needs its link button to be pressed, so this work
					// runs off the caller's thread and retries link every 2000 ms.
					try {
						HueBridge hueBridge = new HueBridge(ip);
						boolean stop = false;
						int counter = 0;
						while (!stop) {
							String userName = null;
							try {
								// A LinkButtonException means the button has not been pressed yet,
								// and it leaves userName null so another try follows. Any other
								// exception from link or getConfig ends the whole loop through the
								// outer catches.
								userName = hueBridge.link("EclipseSmartHome");
							} catch (LinkButtonException e) {
								logger.info("Please press Link-Button");
							}

							if (userName != null) {
								stop = true;
								final Map<String, Object> properties = new HashMap<String, Object>(2);
								properties.put("ipAddress", ip);
								properties.put("userName", hueBridge.getUsername());

								// The MAC address with its colons removed becomes the serial
								// number; for example, aa:bb:cc:dd:ee:ff becomes aabbccddeeff.
								final String serial = hueBridge.getConfig().getMACAddress().replaceAll(":", "");
								properties.put("serialNumber", serial);

								// Registration runs on yet another thread. Its label replaces "IP"
								// with the address, which gives "Philips hue (" + ip + ")".
								Runnable scanner = new Runnable() {
									@Override
									public void run() {
										runtime.findGateway(bindingId, HueBindingConstants.THING_TYPE_BRIDGE, serial,
												"Philips hue (IP)".replace("IP", ip), properties);
									}
								};
								new Thread(scanner).start();
							} else {
								Thread.sleep(2000);
								// After the 31st failed attempt, counter reaches 31, so the loop
								// gives up after 31 link tries and about 62 seconds of sleeping.
								if (++counter > 30) {
									stop = true;
								}

							}

						}
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ApiException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			new Thread(ipValidator).start();

		}

	}

}
