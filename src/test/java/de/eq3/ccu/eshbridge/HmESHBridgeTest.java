/*
 * Runs HmESHBridge against a HueBridgeStandIn and a LightifyGatewayStandIn, both opened on free
 * ports, and watches what reaches the logic layer. setUp points the runtime at those servers
 * through system properties and gives the bridge a VirtualDeviceHandlerRega whose newDevices and
 * event overrides write one text line each into the shared logicLayer queue. The tests add or scan
 * gateways, drive lights from both sides and wait with await for the expected lines. The bridge,
 * the ESHLightRuntime singleton and the queue stay alive for the whole class, so things created by
 * one test stay visible to the others until tearDown deletes them.
 */
package de.eq3.ccu.eshbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.eq3.cbcs.legacy.communication.rpc.RpcStruct;
import de.eq3.ccu.virtualdevice.service.VirtualDeviceHolder;
import de.eq3.ccu.virtualdevice.service.internal.VirtualChannel;
import de.eq3.ccu.virtualdevice.service.internal.VirtualDevice;
import de.eq3.ccu.virtualdevice.service.internal.rega.VirtualDeviceHandlerRega;
import de.eq3.eshlight.runtime.ESHLightRuntime;
import de.eq3.stubs.hue.HueBridgeStandIn;
import de.eq3.stubs.lightify.LightifyGatewayStandIn;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.smarthome.config.core.Configuration;
import org.eclipse.smarthome.core.thing.Channel;
import org.eclipse.smarthome.core.thing.ChannelUID;
import org.eclipse.smarthome.core.thing.Thing;
import org.eclipse.smarthome.core.thing.ThingTypeUID;
import org.eclipse.smarthome.core.thing.ThingUID;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.m7n.lightify.Connection;
import se.m7n.lightify.Light;

/**
 * The bridge as the central unit runs it, against the Hue and Lightify stand-ins on free ports (one runtime per
 * JVM: both tests share it).
 */
public class HmESHBridgeTest {

	/**
	 * The %s takes the hex type code and %d the light's last digit; for example "000A" and 1 give
	 * "lightify:0x000A:OL-BRG-0001:84182600000A0001".
	 */
	private static final String LIGHTIFY_LIGHT = "lightify:0x%s:OL-BRG-0001:84182600000A000%d";
	/**
	 * The %s takes the hex type code and %d the light id, for example "0210" and 1 for the first
	 * color lamp.
	 */
	private static final String HUE_LIGHT = "hue:%s:001788aabbcc:%d";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Unbounded and thread-safe, because bridge callbacks add lines from other threads while await
	 * polls.
	 */
	private static final BlockingQueue<String> logicLayer = new LinkedBlockingQueue<String>();
	private static HueBridgeStandIn hue;
	private static LightifyGatewayStandIn lightify;
	private static VirtualDeviceHandlerRega rega;
	private static HmESHBridge bridge = HmESHBridge.getInstance();

	@BeforeClass
	public static void setUp() throws Exception {
		// Port 0 makes each server take a free port, which is then read back with getPort.
		hue = new HueBridgeStandIn(0);
		lightify = new LightifyGatewayStandIn(0);
		System.setProperty("hue.port", String.valueOf(hue.getPort()));
		System.setProperty("hue.nupnp.url", "http://127.0.0.1:" + hue.getPort() + "/nupnp");
		System.setProperty("lightify.port", String.valueOf(lightify.getPort()));
		// The thing store goes into the class's temporary folder, so no state from earlier runs is
		// read in.
		System.setProperty("eshlight.storage", new File(folder.getRoot(), "things.db").getPath());
		VirtualDeviceHolder holder = new VirtualDeviceHolder();
		// The two overrides turn newDevices and event callbacks into text lines that await can
		// match.
		rega = new VirtualDeviceHandlerRega(holder) {
			@Override
			public void newDevices(VirtualDevice device) {
				logicLayer.add("newDevices " + device.getAddress() + " " + device.getDeviceDescription().getType());
			}

			@Override
			public void event(VirtualChannel channel, String key, Object value) {
				logicLayer.add("event " + channel.getDeviceDescription().get("ADDRESS") + " " + key + " " + value);
			}
		};
		// From here on the bridge sends its device and event callbacks to the rega handler above.
		bridge.initialize(null, holder, rega);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The runtime outlives this class, so every thing is deleted to leave no devices behind.
		for (Thing thing : ESHLightRuntime.getInstance().getThings()) {
			ESHLightRuntime.getInstance().deleteThing(thing);
		}
		hue.close();
		lightify.close();
	}

	@Test
	public void lightifyLightsBecomeVirtualDevicesTakeCommandsAndReportTheirState() throws Exception {
		bridge.addGateway("lightify", "127.0.0.2");
		assertEquals(0, bridge.getLightifyThingCount());

		bridge.addGateway("lightify", "127.0.0.1");
		String color = String.format(LIGHTIFY_LIGHT, "000A", 1), white = String.format(LIGHTIFY_LIGHT, "0002", 2);
		String dimmer = String.format(LIGHTIFY_LIGHT, "0004", 3), plug = String.format(LIGHTIFY_LIGHT, "0010", 4);
		// Four lights of different kinds become four virtual device types; only the color and
		// white lights must also report ONLINE.
		await("newDevices " + color + " VIR-LG-RGBW-DIM", "newDevices " + white + " VIR-LG-WHITE-DIM",
				"newDevices " + dimmer + " VIR-LG-DIM", "newDevices " + plug + " VIR-LG-ONOFF",
				"event " + color + ":1 ConnectionState ONLINE", "event " + white + ":1 ConnectionState ONLINE");
		assertEquals("127.0.0.1", bridge.getGatewayIP("lightify"));

		// The first channel takes the parameter sets; each putParamset with "VALUES" is a command
		// sent on to the gateway.
		VirtualChannel colorChannel = bridge.getDevice(color).getChannels().get(0);
		colorChannel.putParamset("VALUES", value("RGBW", "rgb(0,0,255,255)"));
		colorChannel.putParamset("VALUES", value("LEVEL", 0.4));
		bridge.getDevice(white).getChannels().get(0).putParamset("VALUES", value("WHITE", 3000.0));
		// A separate Connection client reads the gateway's light state, so the check sees what
		// reached the gateway, not what the bridge stored.
		Connection app = new Connection(InetAddress.getByName("127.0.0.1"));
		Map<String, Light> lights = new HashMap<String, Light>();
		for (Light light : app.getLights()) {
			lights.put(light.getAddress(), light);
		}
		Light colorLight = lights.get("84182600000A0001");
		// LEVEL 0.4 becomes luminance 40, and RGBW "rgb(0,0,255,255)" gives red, green and blue 0,
		// 0 and 255 with the light on.
		assertEquals("0,0,255 40 true", colorLight.getRed() + "," + colorLight.getGreen() + "," + colorLight.getBlue()
				+ " " + colorLight.getLuminance() + " " + colorLight.isOn());
		assertEquals(3000, lights.get("84182600000A0002").getTemperature());

		// Changes made on the gateway side must come back as events: luminance 30 arrives as LEVEL
		// 0.3 and temperature 5000 as WHITE 5000.0.
		app.setLuminance("84182600000A0003", 30, 0);
		app.setTemperature("84182600000A0002", 5000, 0);
		app.close();
		await("event " + dimmer + ":1 LEVEL 0.3", "event " + white + ":1 WHITE 5000.0");

		// Deleting through the rega handler removes both the virtual device and the runtime thing.
		rega.deleteDevice(plug);
		assertNull(bridge.getDevice(plug));
		assertNull(ESHLightRuntime.getInstance().getThing(plug));
		assertEquals(4, bridge.getLightifyThingCount());
	}

	@Test
	public void scanFindsTheHueBridgeByNupnpAndTheInboxMakesItsLightsThings() throws Exception {
		// The scan finds the gateway through the N-UPnP URL set in setUp, and the inbox turns each
		// of its three lights into a thing.
		bridge.scanGateway("hue");
		String color = String.format(HUE_LIGHT, "0210", 1);
		await("newDevices " + color + " VIR-LG-RGBW-DIM",
				"newDevices " + String.format(HUE_LIGHT, "0220", 2) + " VIR-LG-WHITE-DIM",
				"newDevices " + String.format(HUE_LIGHT, "0100", 3) + " VIR-LG-DIM");

		assertEquals("127.0.0.1", bridge.getGatewayIP("hue"));
		Thing hueBridge = ESHLightRuntime.getInstance().getThing("hue:bridge:001788aabbcc");
		assertEquals("Philips hue (127.0.0.1)", hueBridge.getLabel());
		assertNotNull(hueBridge.getConfiguration().get("userName"));
		// The polling interval is read through Number because the stored configuration value is
		// not tied to one boxed type.
		assertEquals(2, ((Number) hueBridge.getConfiguration().get("pollingInterval")).intValue());
		assertEquals("001788aabbcc", hueBridge.getConfiguration().get("serialNumber"));
		Thing light = ESHLightRuntime.getInstance().getThing(color);
		assertEquals("1", light.getConfiguration().get("lightId"));
		assertEquals("Hue color lamp", light.getLabel());
		assertEquals(4, bridge.getHueThingCount());
	}

	@Test
	public void aFailedScanEndsTheScanning() {
		// an N-UPnP service that answers with an object instead of the list of bridges
		System.setProperty("hue.nupnp.url", "http://127.0.0.1:" + hue.getPort() + "/api/x/config");
		// The finally block restores the URL so later scans in the shared runtime reach the real
		// list again, even if this scan throws.
		try {
			ESHLightRuntime.getInstance().scan("hue");
		} finally {
			System.setProperty("hue.nupnp.url", "http://127.0.0.1:" + hue.getPort() + "/nupnp");
		}
		// The scanning flag must be cleared even when the scan fails.
		assertFalse(bridge.isScanning());
	}

	@Test
	public void aColorLightsChannelDescribesItsRgbValue() {
		// This ThingDevice is built straight from a Thing, without a gateway, so only its
		// description is checked.
		ThingUID uid = new ThingUID(String.format(HUE_LIGHT, "0200", 9));
		VirtualChannel channel = new ThingDevice(new Thing(uid, new ThingTypeUID("hue:0200"),
				new ThingUID("hue:bridge:001788aabbcc"), new Configuration(),
				Arrays.asList(new Channel(new ChannelUID(uid, "color"))))).getChannels().get(0);
		assertEquals("VIR-LG-RGB-DIM-CH", channel.getDeviceDescription().getType());
		assertNotNull(channel.getParamsetDescription("VALUES").getParameterDescription("RGB"));
	}

	/**
	 * Wraps a single key and value into the RpcStruct form that putParamset takes.
	 */
	private static RpcStruct value(String key, Object value) {
		RpcStruct set = new RpcStruct();
		set.put(key, value);
		return set;
	}

	/** Waits for each line to reach the logic layer, in any order. */
	private static void await(String... lines) throws InterruptedException {
		// The map serves as a set of lines still awaited; duplicate arguments collapse into one
		// entry.
		Map<String, Boolean> missing = new HashMap<String, Boolean>();
		for (String line : lines) {
			missing.put(line, true);
		}
		// One 20-second deadline covers all lines, and each poll waits only for the time that is
		// left.
		long end = System.currentTimeMillis() + 20000;
		while (!missing.isEmpty()) {
			// A null from poll means the deadline passed, and every line still missing is named in
			// the error.
			String line = logicLayer.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
			if (line == null) {
				throw new AssertionError("Not passed to the logic layer: " + missing.keySet());
			}
			// Lines that were not asked for are taken from the queue and dropped, so they cannot
			// satisfy a later await.
			missing.remove(line);
		}
	}
}
