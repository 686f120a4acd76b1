/*
 * Builds the in-memory device model from disk once at start, in a fixed order: device types from
 * the classpath first, then access points, then devices. This order matters because the device
 * serializer is given the device type map and the access point map, and a device is kept only if
 * its access point was resolved. Commands then read and write single files named by SGTIN under
 * the three directories, taking the objects to save from the same shared maps. Every command,
 * successful or failed, gets exactly one reply carrying a success flag.
 */
package de.eq3.cbcs.server.core.persistence;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.objenesis.strategy.StdInstantiatorStrategy;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.persistence.kryo.HMIPAccessPointSerializer;
import de.eq3.cbcs.persistence.kryo.HMIPDeviceSerializer;
import de.eq3.cbcs.persistence.kryo.VersionendPersistentDevice;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;
import de.eq3.cbcs.vertx.contract.Condition;
import de.eq3.cbcs.vertx.contract.EnsuresCondition;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

/**
 * The persistence of the server. At start it loads the device types (resource devicetypes.txt) into
 * "devicemanagement.hmip.devicetypes", every stored access point into "devicemanagement.hmip.accesspoints" and every
 * stored device into "devicemanagement.hmip.devices" and the device map of its access point, then fulfils
 * persistent.data.loaded. It answers the commands of "persistence.hmip".
 * <p>
 * Storage under Persistence.Home, one Kryo file per object: accesspoints/SGTIN (HMIPAccessPointSerializer),
 * devices/SGTIN (VersionendPersistentDevice, the device by HMIPDeviceSerializer), and the network key exchange
 * data as JSON in networkkeys/SGTIN.
 */
public class PersistenceVerticle extends AbstractVerticle {

	private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(PersistenceVerticle.class);

	/**
	 * A single Kryo instance, used by read and write, which are called only from start and
	 * handleCommand.
	 */
	private Kryo kryo;
	private File accessPointDir;
	private File deviceDir;
	private File networkKeyDir;
	private LocalMap<String, ShareableHMIPAccessPoint> accessPoints;
	private LocalMap<String, ShareableHMIPDevice> devices;

	@Override
	@EnsuresCondition("persistent.data.loaded")
	public void start() throws Exception {
		File home = new File(ServiceProperties.get("Persistence.Home", "./data"));
		accessPointDir = new File(home, "accesspoints");
		deviceDir = new File(home, "devices");
		networkKeyDir = new File(home, "networkkeys");
		// createDirectories accepts an existing directory, so a restart on existing data works;
		// any failure aborts start.
		for (File dir : new File[] { accessPointDir, deviceDir, networkKeyDir }) {
			Files.createDirectories(dir.toPath());
		}
		LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes = vertx.sharedData()
				.getLocalMap("devicemanagement.hmip.devicetypes");
		accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
		devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
		// The device types must be in the map before any device is read, because the device
		// serializer below receives this map.
		loadDeviceTypes(deviceTypes);

		kryo = new Kryo();
		// Kryo first tries a no-argument constructor and falls back to Objenesis, which creates
		// objects without calling any constructor.
		kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
		kryo.register(ShareableHMIPAccessPoint.class, new HMIPAccessPointSerializer(vertx));
		// Device reads resolve through the device type map and the access point map, so both must
		// be filled before the device loop runs.
		kryo.register(ShareableHMIPDevice.class,
				new HMIPDeviceSerializer(deviceTypes, accessPoints, new HashMap<>(), true));

		for (File file : listFiles(accessPointDir)) {
			// An access point or device file that fails to read throws out of start. Only a device
			// read that yields no device, or no access point, is skipped below.
			ShareableHMIPAccessPoint accessPoint = read(file, ShareableHMIPAccessPoint.class);
			accessPoints.put(accessPoint.getID(), accessPoint);
			logger.info("SYSTEM: loaded access point {}", accessPoint.getID());
		}
		for (File file : listFiles(deviceDir)) {
			VersionendPersistentDevice persistentDevice = read(file, VersionendPersistentDevice.class);
			ShareableHMIPDevice device = persistentDevice.getDevice();
			if (device == null || device.getAccessPoint() == null) {
				logger.warn("SYSTEM: device {} could not be loaded", file.getName());
				continue;
			}
			// The device goes into the global map and is then registered with its access point
			// together with its stored configuration.
			devices.put(device.getID(), device);
			((ShareableHMIPAccessPoint) device.getAccessPoint()).addExistingDevice(device,
					persistentDevice.getConfiguration());
			logger.info("SYSTEM: loaded device {} of access point {}", device.getID(), device.getAccessPointID());
		}

		// The consumer is registered only after all files are loaded, so no command sees a partly
		// filled map.
		vertx.eventBus().consumer("persistence.hmip", this::handleCommand);
		Condition.fulfilled(this);
	}

	private void handleCommand(Message<JsonObject> message) {
		JsonObject body = message.body();
		PersistenceCommandType command = null;
		JsonObject reply = new JsonObject();
		try {
			// Every body is first read as an access point command to get the command type; device
			// commands are read again as a device command in the default branch.
			PersistenceAccessPointCommandDTO accessPointCommand = new PersistenceAccessPointCommandDTO();
			accessPointCommand.init(body);
			command = accessPointCommand.getCommandType();
			String accessPointId = accessPointCommand.getAccessPointId();
			switch (command) {
			case PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST:
				// The result is true when the access point is already in memory or has no file on
				// disk. It is false only for a stored file whose access point is not loaded: if
				// accesspoints/X exists but X is not in the map, the answer is false.
				reply.put("inclusion.accepted",
						accessPoints.containsKey(accessPointId) || !new File(accessPointDir, accessPointId).exists());
				break;
			case PERSISTENCE_COMMAND_ADD_ACESS_POINT:
			case PERSISTENCE_COMMAND_SAVE_ACESS_POINT:
				// an access point that was never confirmed is not in memory: nothing to store
				if (accessPoints.containsKey(accessPointId)) {
					write(new File(accessPointDir, accessPointId), accessPoints.get(accessPointId));
				}
				break;
			case PERSISTENCE_COMMAND_DELETE_ACESS_POINT:
				// Only the access point file is removed; a missing file is not an error.
				Files.deleteIfExists(new File(accessPointDir, accessPointId).toPath());
				break;
			case PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA:
				PersistenceAccessPointNetworkKeyExchangeCommandDTO keyCommand = new PersistenceAccessPointNetworkKeyExchangeCommandDTO();
				keyCommand.init(body);
				// Overwrites any earlier file of this access point with the JSON text in UTF-8.
				Files.write(new File(networkKeyDir, accessPointId).toPath(),
						keyCommand.getNetworkKeyExchange().toJson().encode().getBytes(StandardCharsets.UTF_8));
				break;
			case PERSISTENCE_COMMAND_LOAD_NETWORK_KEY_EXCHANGE_DATA:
				// The reply becomes the stored JSON itself, with success added after the switch; a
				// missing file throws, and the reply then carries success false.
				reply = new JsonObject(new String(Files.readAllBytes(new File(networkKeyDir, accessPointId).toPath()), StandardCharsets.UTF_8));
				break;
			default:
				PersistenceDeviceCommandDTO deviceCommand = new PersistenceDeviceCommandDTO();
				deviceCommand.init(body);
				// Every command type not handled above lands here: SAVE_DEVICE writes the device
				// file and every other type deletes it.
				File deviceFile = new File(deviceDir, deviceCommand.getDeviceId());
				if (command == PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE) {
					write(deviceFile, new VersionendPersistentDevice(devices.get(deviceCommand.getDeviceId())));
				} else {
					Files.deleteIfExists(deviceFile.toPath());
				}
				break;
			}
			reply.put("success", true);
		} catch (Exception e) {
			// Any failure is caught, including a malformed body before command is set (then logged
			// as null), so the sender still gets a reply.
			logger.error("Persistence command {} failed", command, e);
			reply.put("success", false);
		}
		// Sent once per message. After a failed LOAD the reply holds only success false, because
		// the reassignment never happened.
		message.reply(reply);
	}

	/** Reads the device types file: manufacturer;type id;min firmware;max firmware;type name;channel count. */
	private void loadDeviceTypes(LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes) throws IOException {
		// Read from the classpath; try-with-resources closes both the reader and the stream.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("devicetypes.txt");
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Blank lines and lines starting with # are skipped. Any other line needs at least
				// six fields, or start fails with an index error.
				if (line.trim().isEmpty() || line.startsWith("#")) {
					continue;
				}
				String[] fields = line.split(";");
				// Integer.decode accepts decimal, 0x hex and leading-zero octal, so 0x0101 and 257
				// give the same number, while 010 gives 8.
				DeviceType deviceType = new DeviceType(Integer.decode(fields[0].trim()), Integer.decode(fields[1].trim()),
						new HMIPDeviceDescription(fields[4].trim(), Integer.parseInt(fields[5].trim())));
				DeviceTypeMapKey key = new DeviceTypeMapKey(deviceType);
				ShareableDeviceTypeList list = deviceTypes.get(key);
				if (list == null) {
					list = new ShareableDeviceTypeList();
				}
				// Several lines with the same manufacturer and type id add to one list. The put
				// stores a new list, and it writes an existing one back after each addition.
				list.addDeviceType(deviceType, Integer.decode(fields[2].trim()), Integer.decode(fields[3].trim()));
				deviceTypes.put(key, list);
			}
		}
	}

	private static File[] listFiles(File dir) {
		// Only regular files are listed. A null result from a missing or unreadable directory
		// becomes an empty array, so the load loops do nothing.
		File[] files = dir.listFiles(File::isFile);
		return files == null ? new File[0] : files;
	}

	private <T> T read(File file, Class<T> type) throws IOException {
		// Closing the Input also closes the file stream; an exception from Kryo propagates to the
		// caller.
		try (Input input = new Input(new FileInputStream(file))) {
			return kryo.readObject(input, type);
		}
	}

	private void write(File file, Object object) throws IOException {
		// FileOutputStream truncates an existing file, and closing the Output flushes its buffer,
		// so the file is complete only after the try block.
		try (Output output = new Output(new FileOutputStream(file))) {
			kryo.writeObject(output, object);
		}
	}
}
