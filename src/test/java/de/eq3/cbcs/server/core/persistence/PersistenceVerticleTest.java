/*
 * Tests PersistenceVerticle by deploying it into a fresh Vert.x instance whose Persistence.Home is
 * a temporary folder. Each test drives it with commands on the "persistence.hmip" event-bus
 * address and reads the shared local maps it fills. setUp writes and loads the config before start
 * deploys the verticle, so the verticle sees the temporary home. The device-type map is read right
 * after deployment with nothing put into it, so the tests rely on deployment filling it. The
 * restart test closes the instance and deploys again to check what comes back from disk.
 */
package de.eq3.cbcs.server.core.persistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.persistence.kryo.HMIPDeviceSerializer;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

public class PersistenceVerticleTest {

	/**
	 * AP and DEVICE are the keys in the access point and device maps and the ids carried by every
	 * command sent here.
	 */
	private static final String AP = "3014F711A0001F98A9A1B2C3";
	private static final String DEVICE = "3014F711A000000000000123";

	private File home;
	private Vertx vertx;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new temporary directory, so no stored file from one test is loaded by
		// another; the verticle's data goes under its data subfolder.
		home = Files.createTempDirectory("persistence").toFile();
		File conf = new File(home, "test.conf");
		// Backslashes of a Windows path are turned into forward slashes because the config is
		// written as key=value text, where a backslash would act as an escape.
		Files.write(conf.toPath(), ("Persistence.Home=" + home.getPath().replace('\\', '/') + "/data\n").getBytes());
		// This has to run before start, or the verticle deployed next would not use this home.
		ServiceProperties.load(conf.getPath());
		vertx = start();
	}

	@After
	public void tearDown() {
		// The restart test reassigns vertx, so the instance closed here is always the latest one
		// started.
		vertx.close();
	}

	/**
	 * Deploys a new PersistenceVerticle and blocks up to 10 seconds for the deploy callback; the
	 * deployment id is discarded.
	 */
	private static Vertx start() throws Exception {
		Vertx vertx = Vertx.vertx();
		CompletableFuture<String> deployed = new CompletableFuture<>();
		vertx.deployVerticle(new PersistenceVerticle(), r -> deployed.complete(r.result()));
		deployed.get(10, TimeUnit.SECONDS);
		return vertx;
	}

	/**
	 * Request-reply on "persistence.hmip": the reply body is returned, and a failed reply is
	 * rethrown by get as an ExecutionException, or a TimeoutException after 10 seconds.
	 */
	private static JsonObject send(Vertx vertx, JsonObject command) throws Exception {
		CompletableFuture<JsonObject> reply = new CompletableFuture<>();
		vertx.eventBus().<JsonObject>send("persistence.hmip", command, r -> {
			if (r.succeeded()) {
				reply.complete(r.result().body());
			} else {
				reply.completeExceptionally(r.cause());
			}
		});
		return reply.get(10, TimeUnit.SECONDS);
	}

	/**
	 * Answers whether the verticle's CHECK_ACCESS_POINT_EXIST reply sets "inclusion.accepted" for
	 * this id.
	 */
	private boolean accepted(String accessPointId) throws Exception {
		return send(vertx, new PersistenceAccessPointCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST, accessPointId).toJson())
						.getBoolean("inclusion.accepted");
	}

	@Test
	public void accessPointsAndDevicesSurviveARestart() throws Exception {
		LocalMap<String, ShareableHMIPAccessPoint> accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		LocalMap<String, ShareableHMIPDevice> devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> types = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");

		// The ADD command carries only the id, so the access point's fields must already be in the
		// shared map when it is sent.
		ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(vertx, AP);
		accessPoint.setAddress("1A2B3C");
		accessPoint.setMasterId("3014F711A0001F98A9A1B2C4");
		accessPoint.setRouterIds(new String[] { "3014F711A0001F98A9A1B2C5", "3014F711A0001F98A9A1B2C6" });
		accessPoint.setLanRouterState(LanRouterState.ROUTER_OFFLINE);
		accessPoints.put(AP, accessPoint);
		// send waits for the reply, so the access point is stored before the device save is
		// issued.
		send(vertx, new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_ADD_ACESS_POINT, AP).toJson());

		// The type comes from the map the verticle filled, for the same firmware version 0x010400
		// that the device is created with.
		DeviceType type = types.get(new DeviceTypeMapKey(1, 7)).getDeviceTypeByVersion(0x010400);
		ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE, type.getDeviceDescription(), "00A1B2", 0x010400, 77,
				(byte) 0, ListenerMode.CYCLIC_LISTENER, type);
		// Sixteen distinct bytes, so the round trip can be checked byte by byte.
		byte[] key = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		device.setInclusionMetaData(new InclusionMetadata(DEVICE, InclusionKeyMode.VIA_DEVICE_LOCAL_KEY, key));
		device.getChannelList().get(1).addLinkPartner(new LinkPartner("00C3D4", 2));
		devices.put(DEVICE, device);
		// The device is linked to its access point in memory too; after the restart both
		// directions of that link are asserted.
		accessPoint.addDevice(device);
		send(vertx, new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, DEVICE).toJson());
		// Local maps belong to one Vert.x instance, so closing it drops them, and everything
		// asserted below has to come from the files on disk.
		vertx.close();

		vertx = start();
		ShareableHMIPAccessPoint loadedAccessPoint = vertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").get(AP);
		assertEquals("1A2B3C", loadedAccessPoint.getAddress());
		assertEquals("3014F711A0001F98A9A1B2C4", loadedAccessPoint.getMasterId());
		assertArrayEquals(accessPoint.getRouterIds(), loadedAccessPoint.getRouterIds());
		assertEquals(LanRouterState.ROUTER_OFFLINE, loadedAccessPoint.getLanRouterState());

		ShareableHMIPDevice loaded = vertx.sharedData().<String, ShareableHMIPDevice>getLocalMap("devicemanagement.hmip.devices").get(DEVICE);
		// assertSame shows that loading links the device map entry and the access point's entry
		// under short address "00A1B2" to one object, with a back reference to the loaded access
		// point.
		assertSame(loaded, loadedAccessPoint.getDevice("00A1B2"));
		assertSame(loadedAccessPoint, loaded.getAccessPoint());
		assertEquals(0x010400, loaded.getFirmwareVersion());
		assertEquals(ListenerMode.CYCLIC_LISTENER, loaded.getListenerMode());
		assertEquals(8, loaded.getChannelList().size());
		assertEquals(InclusionKeyMode.VIA_DEVICE_LOCAL_KEY, loaded.getInclusionMetaData().getKeyMode());
		assertArrayEquals(key, loaded.getInclusionMetaData().getInclusionKey());
		// The comparison relies on LinkPartner equality, because the loaded partner is a different
		// object.
		assertEquals(List.of(new LinkPartner("00C3D4", 2)), loaded.getChannelList().get(1).getLinkPartners());
	}

	@Test
	public void aDeviceWithAnInvalidStoredValueIsDroppedAndWhatFollowsStaysReadable() throws Exception {
		LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> types = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
		// A separate Kryo with HMIPDeviceSerializer over the verticle's type and access point maps
		// reads and writes devices here without going through the event bus.
		Kryo kryo = new Kryo();
		kryo.register(ShareableHMIPDevice.class, new HMIPDeviceSerializer(types, vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints"),
				new HashMap<>(), true));
		DeviceType type = types.get(new DeviceTypeMapKey(1, 7)).getDeviceTypeByVersion(0x010400);
		ShareableHMIPDevice device = new ShareableHMIPDevice(DEVICE, type.getDeviceDescription(), "00A1B2", 0x010400, 77, (byte) 0,
				ListenerMode.CYCLIC_LISTENER, type);
		device.setAccessPoint(new ShareableHMIPAccessPoint(vertx, AP));
		// the stored listener mode, inclusion state, update state and live update state
		for (int offset : new int[] { 59, 76, 82, 107 }) {
			// Output(1024) has no larger maximum, so the encoded device plus the trailing string
			// must fit in 1024 bytes.
			Output output = new Output(1024);
			kryo.writeObject(output, device);
			// "next" is written after the device so the test can check that a rejected device is
			// still consumed to its end.
			output.writeString("next");
			byte[] data = output.toBytes();
			// The offsets are fixed positions in this exact encoding; any change to the
			// serializer's layout or to the device's field values moves them. Only one byte is
			// changed in each pass.
			data[offset] = 0x0E;
			Input input = new Input(data);
			// Each corrupt record must come back as null, not throw, and must leave the input
			// right after the device so the following string still reads.
			assertNull(kryo.readObject(input, ShareableHMIPDevice.class));
			assertEquals("next", input.readString());
		}
	}

	@Test
	public void anAccessPointIsAcceptedWhenLoadedOrNotStoredAtAll() throws Exception {
		// An id with nothing stored and nothing loaded is accepted.
		assertEquals(true, accepted(AP));
		ShareableHMIPAccessPoint accessPoint = new ShareableHMIPAccessPoint(vertx, AP);
		vertx.sharedData().<String, ShareableHMIPAccessPoint>getLocalMap("devicemanagement.hmip.accesspoints").put(AP, accessPoint);
		send(vertx, new PersistenceAccessPointCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_ACESS_POINT, AP).toJson());
		// After SAVE it is stored and also present in the map, and it is still accepted.
		assertEquals(true, accepted(AP));
		vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").remove(AP);
		// It is still stored but no longer in the map, so it is refused.
		assertEquals(false, accepted(AP));
	}
}
