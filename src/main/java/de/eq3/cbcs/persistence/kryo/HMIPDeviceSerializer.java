/*
 * Stores an HMIP device as a versioned record and rebuilds it against shared device-type and
 * access-point maps. write emits the version, then every reflected property typed String, int,
 * long, byte or boolean, in the order Annotated yields them. These are followed by the inclusion
 * key mode and key, the channel count, and one Kryo-written link-partner list per channel. read
 * consumes the same sequence, gates later fields on the stored version and resolves the device
 * description and access point through the maps. An analyze-mode pass can record per-device
 * channel counts in channelCountChangeDevices, which a later normal read uses once.
 */
package de.eq3.cbcs.persistence.kryo;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareUpdateState;
import de.eq3.cbcs.devicemanagement.IChannel;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LinkPartner;
import de.eq3.cbcs.devicemanagement.persistence.Annotated;
import de.eq3.cbcs.devicemanagement.persistence.PropertyHolder;
import de.eq3.cbcs.protocol.hmip.InvalidEnumValueException;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.persistence.PersistentDevice;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;

import io.vertx.core.shareddata.LocalMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HMIPDeviceSerializer extends Serializer<ShareableHMIPDevice> {

	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(HMIPDeviceSerializer.class);
	private final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap;
	private final LocalMap<String, ShareableHMIPAccessPoint> accessPoints;
	/**
	 * Device id mapped to the number of link-partner lists to read for it; filled by analyze-mode
	 * reads, removed by normal reads, and also used to skip lists when an enum value is invalid.
	 */
	private final Map<String, Integer> channelCountChangeDevices;
	private final int serializerVersion = 10;
	/**
	 * When true, the analyze pass expects the List fields of PersistentDevice to follow the
	 * channel lists in the stream and subtracts them from the counted lists.
	 */
	private final boolean deviceIsFieldOfPersistentDevice;
	/**
	 * Switches read between the counting pass and normal reading; the two consume the stream
	 * differently, so it must be set before read runs.
	 */
	private boolean analyzeMode = false;

	public HMIPDeviceSerializer(final LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypesMap,
			final LocalMap<String, ShareableHMIPAccessPoint> accessPoints,
			final Map<String, Integer> channelCountChangeDevices, final boolean deviceIsFieldOfPersistentDevice) {
		super();
		this.deviceTypesMap = deviceTypesMap;
		this.accessPoints = accessPoints;
		this.channelCountChangeDevices = channelCountChangeDevices;
		this.deviceIsFieldOfPersistentDevice = deviceIsFieldOfPersistentDevice;
	}

	@Override
	public void write(Kryo kryo, Output output, ShareableHMIPDevice shareableHMIPDevice) {
		final Annotated refl = new Annotated(shareableHMIPDevice);
		output.writeInt(serializerVersion);

		// Properties of any other type are written as nothing, so read must not expect a value for
		// them.
		for (PropertyHolder property : refl.getProperties().values()) {

			switch (property.getType()) {
			case "String":
				output.writeString((String) refl.getValue(property));
				break;
			case "int":
				output.writeInt((Integer) refl.getValue(property));
				break;
			case "long":
				output.writeLong((Long) refl.getValue(property));
				break;
			case "byte":
				output.writeByte((Byte) refl.getValue(property));
				break;
			case "boolean":
				output.writeBoolean((Boolean) refl.getValue(property));
				break;
			default:
				break;
			}
		}

		if (shareableHMIPDevice.getInclusionMetaData() != null) {
			final InclusionMetadata inclusionMetadata = shareableHMIPDevice.getInclusionMetaData();

			// The key mode byte comes first; null metadata writes a single 0 byte, which read
			// takes as no metadata.
			output.writeByte(inclusionMetadata.getKeyMode().getValue());

			final byte[] key = inclusionMetadata.getInclusionKey();

			if (key != null && key.length != 0) {
				// The key length takes one byte before the key bytes; a null or empty key writes
				// length 0, and read then leaves the key null.
				output.writeByte(key.length);
				output.writeBytes(key);
			} else {
				output.writeByte(0);
			}
		} else {
			output.writeByte(0);
		}

		// Version 10 records give this count back to read as devFileChannelCount.
		output.writeInt(shareableHMIPDevice.getChannelList().size());

		final ArrayList<IChannel> channels = shareableHMIPDevice.getChannelList();

		for (int i = 0; i < channels.size(); i++) {
			// writeClassAndObject stores the class with each list, so read can restore it with
			// readClassAndObject without knowing the list type.
			kryo.writeClassAndObject(output, channels.get(i).getLinkPartners());
		}
	}

	@Override
	public ShareableHMIPDevice read(Kryo kryo, Input input, Class<ShareableHMIPDevice> type) {
		ShareableHMIPDevice shareableHMIPDevice = null;
		// the link partner lists that end the record: read even when an invalid value drops the device
		int linkPartnerListCount = 0;

		int serializerVersion = input.readInt();

		if (serializerVersion < this.serializerVersion) {
			logger.debug("The source version is older than the current");
		}

		try {
			String id = input.readString();
			String address = input.readString();
			String accessPointId = input.readString();
			byte listenerMode = input.readByte();
			int deviceTypeId = input.readInt();
			int manufacturerId = input.readInt();
			int firmwareVersion = input.readInt();
			int externalSecurityCounterValue = input.readInt();
			// The telegram sequence number is not part of the record; each restored device starts
			// at 0.
			byte telegramSequenceNumberValue = 0;
			int inclusionState = input.readInt();
			boolean deviceConfigPending = input.readBoolean();
			boolean linkConfigPending = input.readBoolean();
			int updateState = input.readInt();

			final int availableFirmwareVersion = input.readInt();
			// Records before version 6 carry no inclusion time, so the time of reading is used
			// instead.
			long firstInclusionTimestamp = System.currentTimeMillis();
			byte updateId = 0;

			int deliveringFirmwareVersion = 0;
			int otauErrorCount = 0;

			int liveUpdateState = HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE.getValue();

			if (serializerVersion >= 6) {
				firstInclusionTimestamp = input.readLong();
				updateId = input.readByte();
			}

			if (serializerVersion >= 8) {
				deliveringFirmwareVersion = input.readInt();
				otauErrorCount = input.readInt();
			}

			if (serializerVersion >= 9) {
				liveUpdateState = input.readInt();
			}

			byte keyMode = 0;
			byte[] inclusionKey = null;

			if (serializerVersion >= 7) {
				keyMode = input.readByte();

				// A zero key mode ends the metadata; any other mode is followed by a length byte
				// and, if that is non-zero, that many key bytes.
				if (keyMode != 0) {
					final byte length = input.readByte();

					if (length != 0) {
						inclusionKey = input.readBytes(length);
					}
				}
			}

			// -1 marks a record older than version 10, which holds no channel count.
			int devFileChannelCount = -1;

			if (serializerVersion >= 10) {
				devFileChannelCount = input.readInt();
			}

			// The device type is found by manufacturer and type id, then chosen by firmware
			// version.
			ShareableDeviceTypeList deviceTypes = deviceTypesMap.get(new DeviceTypeMapKey(manufacturerId, deviceTypeId));
			DeviceType deviceType = deviceTypes.getDeviceTypeByVersion(firmwareVersion);
			ShareableHMIPAccessPoint accessPoint = accessPoints.get(accessPointId);

			// enums only from here on: an invalid value leaves just the link partner lists unread
			if (serializerVersion >= 2) {
				// The number of lists to skip on failure comes from an analyze-mode entry first,
				// then the stored count, then the device description. For example, with no entry
				// and a stored 5, it is 5 even if the description lists 4. It stays 0 below
				// version 2, whose records are read without lists.
				linkPartnerListCount = channelCountChangeDevices.getOrDefault(id,
						devFileChannelCount != -1 ? devFileChannelCount : deviceType.getDeviceDescription().getChannelCount());
			}
			// This getByValue and the ones below may throw InvalidEnumValueException, which drops
			// the whole device.
			InclusionMetadata inclusionMetadata = keyMode != 0
					? new InclusionMetadata(id, InclusionKeyMode.getByValue(keyMode), inclusionKey) : null;

			shareableHMIPDevice = new ShareableHMIPDevice(id,
					deviceType.getDeviceDescription(), address, firmwareVersion,
					externalSecurityCounterValue, telegramSequenceNumberValue, ListenerMode.getByValue(listenerMode), deviceType);

			shareableHMIPDevice.setAccessPoint(accessPoint);
			shareableHMIPDevice.setInclusionState(InclusionState.getByValue(inclusionState));
			shareableHMIPDevice.setDeviceConfigPending(deviceConfigPending);
			shareableHMIPDevice.setLinkConfigPending(linkConfigPending);
			shareableHMIPDevice.setUpdateState(HMIPDeviceFirmwareUpdateState.getByValue(updateState));
			shareableHMIPDevice.setAvailableFirmwareVersion(availableFirmwareVersion);
			shareableHMIPDevice.setFirstInclusionTimestamp(firstInclusionTimestamp);
			shareableHMIPDevice.setUpdateID(updateId);
			shareableHMIPDevice.setInclusionMetaData(inclusionMetadata);
			shareableHMIPDevice.setDeliveringFirmwareVersion(deliveringFirmwareVersion);
			shareableHMIPDevice.setOtauErrorCount(otauErrorCount);
			shareableHMIPDevice.setLiveUpdateState(HMIPDeviceFirmwareLiveUpdateState.getByValue(liveUpdateState));

			// Records before version 2 are read without any link-partner lists.
			if (serializerVersion >= 2) {
				if (analyzeMode) {

					int channelCount = shareableHMIPDevice.getChannelList().size();

					// Without the PersistentDevice context, the analyze pass reads no link-partner
					// lists for this device.
					if (deviceIsFieldOfPersistentDevice) {
						// Each List-typed field declared on PersistentDevice counts as one more
						// list expected after the channel lists.
						Field[] fields = PersistentDevice.class.getDeclaredFields();

						int persistentDeviceListCount = 0;

						for (final Field field : fields) {
							final Class<?> fieldType = field.getType();

							if (List.class.isAssignableFrom(fieldType)) {
								persistentDeviceListCount++;
							}
						}

						// Example: a device with 3 channels inside a PersistentDevice with 2 List
						// fields expects 5 lists.
						final int expectedListCount = (shareableHMIPDevice.getChannelList().size()
								+ persistentDeviceListCount);

						int listCount = 0;

						// Count the stored lists until the stream ends or cannot be read further
						try {
							// Reading goes on until a null object or an exception, so this pass
							// consumes everything left in the input, not just this device's lists.
							Object linkPartners = kryo.readClassAndObject(input);

							while (linkPartners != null) {
								if (linkPartners instanceof List<?>) {
									listCount++;
								}
								linkPartners = kryo.readClassAndObject(input);
							}

							channelCount = listCount - persistentDeviceListCount;
						} catch (final Exception e) {
							channelCount = listCount - persistentDeviceListCount;
						} finally {
							// The same value is set on every path, so the count holds whether the
							// loop ended normally or threw.
							channelCount = listCount - persistentDeviceListCount;
						}

						// Example: reading 6 lists against the 5 expected records a channel count
						// of 4 for this device.
						if (expectedListCount != listCount) {
							channelCountChangeDevices.put(shareableHMIPDevice.getID(), channelCount);

							if (logger.isDebugEnabled()) {
								logger.debug(
										"Detected mismatch between expected ({}) and actual ({}) number of channels in device id={}.",
										shareableHMIPDevice.getChannelList().size(), listCount - persistentDeviceListCount,
										shareableHMIPDevice.getID());
							}
						}
					}
				} else {
					final ArrayList<IChannel> channels = shareableHMIPDevice.getChannelList();

					int channelCount = channels.size();

					// An analyze-mode count takes precedence and is removed after use, so it
					// applies only to the next read of this id.
					if (channelCountChangeDevices.containsKey(id)) {
						channelCount = channelCountChangeDevices.get(id);
						channelCountChangeDevices.remove(id);
					} else if (devFileChannelCount != -1) {

						if (logger.isInfoEnabled() && (channelCount != devFileChannelCount)) {
							logger.info(
									"Detected mismatch between expected ({}) and actual ({}) number of channels in device id={}. ",
									channelCount, devFileChannelCount, id);
						}

						// The stored count wins over the device description, since it is the
						// number of lists write emitted.
						channelCount = devFileChannelCount;
					}

					for (int i = 0; i < channelCount; i++) {
						Object linkPartners = kryo.readClassAndObject(input);

						// Lists beyond the device's channels are still read, keeping the stream in
						// place, but are discarded; if there are fewer lists than channels, the
						// remaining channels get no partners.
						if (i < channels.size()) {
							final IChannel channel = channels.get(i);

							@SuppressWarnings("unchecked")
							final List<LinkPartner> partners = (List<LinkPartner>) linkPartners;

							// Each partner in the list is added to the channel at the same index
							// as the list.
							for (LinkPartner partner : partners) {
								channel.addLinkPartner(partner);
							}
						}
					}
				}
			}
		} catch (final InvalidEnumValueException e) {
			// The device is dropped, and the caller receives null.
			shareableHMIPDevice = null;

			// read the rest of the record, so that what follows in the stream is read in place
			for (int i = 0; i < linkPartnerListCount; i++) {
				// If the exception came before linkPartnerListCount was set, or the record is
				// older than version 2, nothing is skipped.
				kryo.readClassAndObject(input);
			}

			logger.trace("A deserialized enum value is invalid", e);
		}

		return shareableHMIPDevice;
	}

	public boolean isAnalyzeMode() {
		return analyzeMode;
	}

	public void setAnalyzeMode(boolean analyzeMode) {
		this.analyzeMode = analyzeMode;
	}
}
