/*
 * Each test builds DTOs with their constructors and setters, passes them through roundTrip into a
 * fresh empty instance of the expected type, and compares the getters with the values put in.
 * Besides the command, notification, inclusion, frame, worker, OTAU and persistence families, it
 * checks that notification types are carried as enum names and that unknown or missing names read
 * back as UNKNOWN. The byte arrays A to F are shared by all tests as recognisable field contents.
 */
package de.eq3.cbcs.vertx.eventbus.dto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.eq3.cbcs.lib.hmiptrxcommadapter.EncryptedNetworkKey;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.IncomingFrameDTO;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUBaseNotificationDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUNotificationType;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPendingUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.notification.OTAUTransactionPreparingUpdateDeviceEventDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUBaseHandlerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUHandlerResponseCode;
import de.eq3.cbcs.server.core.vertx.dto.persistence.AccessPointNetworkKeyExchangeDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceAccessPointNetworkKeyExchangeCommandDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.AccessPointRouterCommandDTO;
import de.eq3.cbcs.vertx.eventbus.dto.command.BackendCommandType;
import de.eq3.cbcs.vertx.eventbus.dto.notification.*;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;

import io.vertx.core.json.JsonObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Each DTO family reads back, from the JSON text it wrote, what it wrote.
 */
public class DtoJsonRoundTripTest {

	/**
	 * Each array has its own contents and length, so a field read back into the wrong slot fails
	 * assertArrayEquals.
	 */
	private static final byte[] A = { 1, 2, 3 }, B = { 4, 5 }, C = { 6 }, D = { 7, 8, 9, 10 }, E = { 11 }, F = { 12, 13 };

	/** writes the dto, sends its JSON through text (as a clustered event bus would) and reads it into target */
	private static <T extends AbstractDataTransferObject> T roundTrip(AbstractDataTransferObject dto, T target) {
		// Encoding to a string and parsing it again keeps only what survives JSON text, so byte
		// arrays, enums, longs and floats must be written in a form init can restore. The target
		// starts empty, so every value it holds afterwards came from the JSON; it is returned as
		// its own type for the getters.
		target.init(new JsonObject(dto.toJson().encode()));
		return target;
	}

	@Test
	public void commandsReadBack() {
		AccessPointCommandDTO cmd = roundTrip(new AccessPointCommandDTO("AP1", "caller", 7,
				BackendCommandType.COPROCESSOR_GET_CARRIER_SENSE), new AccessPointCommandDTO());
		// The fields are gathered into lists so a single assertEquals reports every mismatching
		// field together.
		assertEquals(Arrays.asList("AP1", "caller", 7, BackendCommandType.COPROCESSOR_GET_CARRIER_SENSE),
				Arrays.asList(cmd.getAccessPointId(), cmd.getCallerId(), cmd.getRequestId(), cmd.getCommandType()));
		AccessPointRouterCommandDTO router = roundTrip(new AccessPointRouterCommandDTO("AP1", "ROUTER_INIT", 3, "AP2"),
				new AccessPointRouterCommandDTO());
		// The router constructor takes no command type, yet ACCESS_POINT_ROUTER_INIT comes back,
		// so the DTO sets it itself; "ROUTER_INIT" here is only the caller id string.
		assertEquals(Arrays.asList("AP1", "ROUTER_INIT", 3, BackendCommandType.ACCESS_POINT_ROUTER_INIT, "AP2"),
				Arrays.asList(router.getAccessPointId(), router.getCallerId(), router.getRequestId(),
						router.getCommandType(), router.getRouterAccessPointId()));
	}

	@Test
	public void notificationsReadBack() {
		AccessPointNotificationDTO ap = roundTrip(
				new AccessPointNotificationDTO("AP1", "c", 5, BackendNotificationType.RESPONSE_NAK),
				new AccessPointNotificationDTO());
		assertEquals(Arrays.asList("AP1", "c", 5, BackendNotificationType.RESPONSE_NAK),
				Arrays.asList(ap.getAccessPointId(), ap.getCallerId(), ap.getRequestId(), ap.getNotificationType()));

		// The delta of 0f asks for exact equality; 0.25 and 12.5 are exact binary fractions, so
		// the text trip may not lose any bits of them.
		assertEquals(0.25f, roundTrip(new AccessPointDutyCycleNotificationDTO("AP1", "event", -1,
				BackendNotificationType.DUTY_CYCLE_EVENT, 0.25f), new AccessPointDutyCycleNotificationDTO())
				.getDutyCycle(), 0f);
		assertEquals(12.5f, roundTrip(new AccessPointCarrierSenseNotificationDTO("AP1", "event", -1,
				BackendNotificationType.CARRIER_SENSE_EVENT, 12.5f), new AccessPointCarrierSenseNotificationDTO())
				.getCarrierSense(), 0f);
		assertEquals("AP2", roundTrip(new AccessPointExchangeNotificationDTO("AP1", "c", 1,
				BackendNotificationType.RESPONSE_ACCESSPOINT_EXCHANGE_SUCCESSFULL, "AP2"),
				new AccessPointExchangeNotificationDTO()).getNewAccessPointId());
		// As a signed byte 0x81 is negative, so this catches a sign lost or widened wrongly on the
		// way through JSON.
		assertEquals((byte) 0x81, roundTrip(new AccessPointKeyPressNotificationDTO("AP1", "c", -1,
				BackendNotificationType.ACCESS_POINT_KEYPRESS, (byte) 0x81), new AccessPointKeyPressNotificationDTO())
				.getKeyPress());
		AccessPointFirmwareInformationNotificationDTO fw = roundTrip(new AccessPointFirmwareInformationNotificationDTO(
				"AP1", "c", -1, BackendNotificationType.ACCESS_POINT_FIRMWARE_INFORMATION, true, 0x010203),
				new AccessPointFirmwareInformationNotificationDTO());
		assertTrue(fw.isNewVersionAvailable());
		// The pack version is an int and must come back unchanged.
		assertEquals(0x010203, fw.getPackVersion());
		AccessPointLiveUpdateNotificationDTO live = roundTrip(new AccessPointLiveUpdateNotificationDTO("AP1", "event",
				-1, BackendNotificationType.LIVE_UPDATE_STATE_CHANGED, "PREPARING", 0.5, "DEV1"),
				new AccessPointLiveUpdateNotificationDTO());
		// Progress 0.5 is boxed as a Double in the expected list, so getProgress must come back as
		// a double for the list equality to hold.
		assertEquals(Arrays.asList("AP1", "PREPARING", 0.5, "DEV1"), Arrays.asList(live.getAccessPointId(),
				live.getLiveUpdateState(), live.getProgress(), live.getDeviceId()));
		// The device list is a nested array of DeviceDTO objects; reading them by index also
		// checks that their order is kept.
		AccessPointDevicesNotificationDTO devices = roundTrip(new AccessPointDevicesNotificationDTO("AP1", "c", -1,
				BackendNotificationType.DEVICE_INCLUDED, Arrays.asList(new DeviceDTO("DEV1"), new DeviceDTO("DEV2"))),
				new AccessPointDevicesNotificationDTO());
		assertEquals(BackendNotificationType.DEVICE_INCLUDED, devices.getNotificationType());
		assertEquals(Arrays.asList("DEV1", "DEV2"), Arrays.asList(devices.getDeviceDTOs().get(0).getDeviceId(),
				devices.getDeviceDTOs().get(1).getDeviceId()));
	}

	@Test
	public void deviceNotificationsReadBack() {
		// The values map is typed String to Object, so whatever is put in must read back as the
		// same Java type for the map equality on the next assertion.
		DeviceChannelValuesNotificationDTO values = roundTrip(new DeviceChannelValuesNotificationDTO("AP1", "CENTRAL",
				0, "legacy", 9, BackendNotificationType.RECEIVED_STATUS_DATA,
				Collections.<String, Object>singletonMap("PONG", "caller")), new DeviceChannelValuesNotificationDTO());
		assertEquals(Arrays.asList("AP1", "CENTRAL", 0, "legacy", 9, BackendNotificationType.RECEIVED_STATUS_DATA),
				Arrays.asList(values.getAccessPointId(), values.getDeviceId(), values.getChannelIndex(),
						values.getCallerId(), values.getRequestId(), values.getNotificationType()));
		assertEquals(Collections.singletonMap("PONG", "caller"), values.getValues());

		// This constructor takes no notification type, and the assertion below expects
		// CENTRAL_DEVICE_COMMAND, so the DTO supplies it.
		CentralDeviceCommandNotificationDTO central = new CentralDeviceCommandNotificationDTO("AP1", "DEV1", 2,
				Collections.<String, Object>singletonMap("LEVEL", 1.0));
		// Fields given only by setter after construction must still be written by toJson.
		central.setCentralDeviceCommandType(CentralDeviceCommandType.PRESS_LONG);
		central.setApplicationSequenceNumber(42);
		central = roundTrip(central, new CentralDeviceCommandNotificationDTO());
		assertEquals(Arrays.asList(BackendNotificationType.CENTRAL_DEVICE_COMMAND, 2, CentralDeviceCommandType.PRESS_LONG, 42),
				Arrays.asList(central.getNotificationType(), central.getChannelIndex(),
						central.getCentralDeviceCommandType(), central.getApplicationSequenceNumber()));
		// An unmapped code such as 99 maps to UNKNOWN instead of null or an exception.
		assertEquals(CentralDeviceCommandType.UNKNOWN, CentralDeviceCommandType.getByValue(99));

		assertTrue(roundTrip(new DeviceConfigurationPendingNotificationDTO("AP1", "DEV1", "event", -1,
				BackendNotificationType.DEVICE_CONFIGURATION_PENDING_CHANGED, true),
				new DeviceConfigurationPendingNotificationDTO()).isConfigurationPending());
		DeviceUpdateStateNotificationDTO update = roundTrip(new DeviceUpdateStateNotificationDTO("AP1", "DEV1", "event",
				-1, BackendNotificationType.DEVICE_UPDATE_STATE_CHANGED, "UP_TO_DATE", "NONE"),
				new DeviceUpdateStateNotificationDTO());
		assertEquals(Arrays.asList("DEV1", "UP_TO_DATE", "NONE"),
				Arrays.asList(update.getDeviceId(), update.getUpdateState(), update.getLiveUpdateState()));
		// The raw payload is given only by setter, so toJson must include it even though the
		// constructor never saw it.
		DeviceRawApplicationFrameNotificationDTO raw = new DeviceRawApplicationFrameNotificationDTO("AP1", "DEV1",
				BackendNotificationType.REPORT_DEVICE_TEST_RESULT);
		raw.setApplicationFramePayloadRaw(A);
		raw = roundTrip(raw, new DeviceRawApplicationFrameNotificationDTO());
		assertEquals(BackendNotificationType.REPORT_DEVICE_TEST_RESULT, raw.getNotificationType());
		assertArrayEquals(A, raw.getApplicationFramePayloadRaw());
	}

	@Test
	public void notificationTypeTravelsByNameAndUnknownNameReadsUnknown() {
		// The type is written as its enum name, checked here as the plain string
		// "ACCESS_POINT_RESET".
		JsonObject json = new AccessPointNotificationDTO("AP1", "c", 1, BackendNotificationType.ACCESS_POINT_RESET).toJson();
		assertEquals("ACCESS_POINT_RESET", json.getString(CommonEventBusIdentifier.JSON_ELEMENT_NOTIFICATION_TYPE));
		BaseNotificationDTO base = new BaseNotificationDTO();
		// A plain BaseNotificationDTO reads the subclass's JSON, taking only the common fields.
		base.init(json);
		assertEquals(BackendNotificationType.ACCESS_POINT_RESET, base.getNotificationType());

		// JsonObject.put changes json in place and returns it, so the same object now carries a
		// name no enum constant has.
		base.init(json.put(CommonEventBusIdentifier.JSON_ELEMENT_NOTIFICATION_TYPE, "NO_SUCH_TYPE"));
		assertEquals(BackendNotificationType.UNKNOWN, base.getNotificationType());
		// With no fields at all the type falls back to UNKNOWN and the caller id stays null, not
		// an empty string.
		base.init(new JsonObject());
		assertEquals(BackendNotificationType.UNKNOWN, base.getNotificationType());
		assertNull(base.getCallerId());

		OTAUBaseNotificationDTO otau = new OTAUBaseNotificationDTO();
		// OTAU notifications keep their type under a key from EventBusObjectIdentifier rather than
		// CommonEventBusIdentifier, and an unknown name there also reads as UNKNOWN.
		otau.init(new JsonObject().put(
				de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION, "NO_SUCH_TYPE"));
		assertEquals(OTAUNotificationType.UNKNOWN, otau.getNotificationType());
	}

	@Test
	public void inclusionRequestAndResponseReadBack() {
		// A and B each fill two fields, so a swap between those two pairs would pass; the other
		// arrays catch swaps elsewhere.
		InclusionKeyServerRequestDTO request = new InclusionKeyServerRequestDTO("AP1", A, B, C, D, E, F, A, B,
				new byte[] { 0, 0, 1 }, new byte[] { 0, 0, 2 }, (byte) 3, 0x010203, 1);
		// The router address and joining device key are given only by setter, after construction.
		request.setJoiningDeviceRouterAddress(new byte[] { 0, 0, 9 });
		request.setJoiningDeviceKey(D);
		InclusionKeyServerRequestDTO read = roundTrip(request, new InclusionKeyServerRequestDTO());
		assertEquals("AP1", read.getAccessPointId());
		// Each pair holds the expected array first and the getter's result second.
		for (byte[][] pair : new byte[][][] { { A, read.getJoiningDeviceSgtin() }, { B, read.getJoiningDeviceNonce() },
				{ C, read.getJoiningDeviceMic() }, { D, read.getNetworkKeyMic() }, { E, read.getEncryptedNetworkKey() },
				{ F, read.getOneTimeKeyMic() }, { A, read.getOneTimeKey() }, { B, read.getAccessPointNonce() },
				{ { 0, 0, 1 }, read.getJoiningDeviceAddress() }, { { 0, 0, 2 }, read.getJoiningDeviceNewAddress() },
				{ { 0, 0, 9 }, read.getJoiningDeviceRouterAddress() }, { D, read.getJoiningDeviceKey() } }) {
			assertArrayEquals(pair[0], pair[1]);
		}
		// The operation mode is cast to int because a boxed Byte 3 never equals Integer 3 in the
		// list comparison.
		assertEquals(Arrays.asList(3, 0x010203, 1), Arrays.asList((int) read.getOperationMode(),
				read.getManufacturerFirmwareVersion(), read.getDefaultPermitJoin()));

		// The response is built from the request that was read back plus three arrays and an
		// accepted flag; the firmware version must be carried over from that request.
		InclusionKeyServerResponseDTO response = roundTrip(new InclusionKeyServerResponseDTO(read, D, E, F, true),
				new InclusionKeyServerResponseDTO());
		assertTrue(response.isAccepted() && response.isLocalKeyMode());
		assertArrayEquals(D, response.getJoiningDeviceEncryptedNetworkKey());
		assertArrayEquals(E, response.getNetworkKeyMic());
		assertArrayEquals(F, response.getKeyServerNonce());
		assertEquals(0x010203, response.getManufacturerFirmwareVersion());
		// The one-argument constructor leaves the response not accepted.
		assertFalse(roundTrip(new InclusionKeyServerResponseDTO(read), new InclusionKeyServerResponseDTO()).isAccepted());
	}

	@Test
	public void frameWorkerOtauAndPersistenceReadBack() {
		// The timestamp is above the int range, so the list comparison only holds if it comes back
		// as a Long; the RSSI checks that a negative int survives.
		IncomingFrameDTO frame = roundTrip(new IncomingFrameDTO("AP1", A, 1234567890123L, -70), new IncomingFrameDTO());
		assertArrayEquals(A, frame.getFrameData());
		assertEquals(Arrays.asList("AP1", 1234567890123L, -70),
				Arrays.asList(frame.getAccessPointId(), frame.getTimestamp(), frame.getRssi()));
		// The worker DTO carries only the access point id.
		assertEquals("AP1", roundTrip(new StartWorkerDTO("AP1"), new StartWorkerDTO()).getAccessPointId());

		OTAUTransactionPreparingUpdateDeviceEventDTO preparing = roundTrip(
				new OTAUTransactionPreparingUpdateDeviceEventDTO("AP1", "DEV1"), new OTAUTransactionPreparingUpdateDeviceEventDTO());
		assertEquals(Arrays.asList(OTAUNotificationType.FIRMWARE_UPDATE_TRANSACTION_PREPARING_UPDATE_DEVICE_EVENT, "AP1", "DEV1"),
				Arrays.asList(preparing.getNotificationType(), preparing.getAccessPointId(), preparing.getDeviceId()));
		// The pending event is read into the base OTAU type, so the specific type must come from
		// the JSON name alone.
		assertEquals(OTAUNotificationType.FIRMWARE_UPDATE_TRANSACTION_PENDING_UPDATE_DEVICE_EVENT,
				roundTrip(new OTAUTransactionPendingUpdateDeviceEventDTO("AP1", "DEV1"), new OTAUBaseNotificationDTO())
						.getNotificationType());
		OTAUBaseHandlerResponseDTO handler = roundTrip(
				new OTAUBaseHandlerResponseDTO("H1", OTAUHandlerResponseCode.TASK_ABORTED), new OTAUBaseHandlerResponseDTO());
		assertEquals(Arrays.asList("H1", OTAUHandlerResponseCode.TASK_ABORTED),
				Arrays.asList(handler.getHandlerId(), handler.getResponseCode()));

		PersistenceAccessPointCommandDTO apCmd = roundTrip(new PersistenceAccessPointCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST, "AP1"), new PersistenceAccessPointCommandDTO());
		assertEquals(Arrays.asList(PersistenceCommandType.PERSISTENCE_COMMAND_CHECK_ACCESS_POINT_EXIST, "AP1"),
				Arrays.asList(apCmd.getCommandType(), apCmd.getAccessPointId()));
		PersistenceDeviceCommandDTO devCmd = roundTrip(new PersistenceDeviceCommandDTO(
				PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE, "DEV1"), new PersistenceDeviceCommandDTO());
		assertEquals(Arrays.asList(PersistenceCommandType.PERSISTENCE_COMMAND_DELETE_DEVICE, "DEV1"),
				Arrays.asList(devCmd.getCommandType(), devCmd.getDeviceId()));
		// Three levels nest here: the command holds the exchange DTO, which holds an
		// EncryptedNetworkKey of five arrays, and each must be rebuilt on read.
		PersistenceAccessPointNetworkKeyExchangeCommandDTO keyCmd = roundTrip(
				new PersistenceAccessPointNetworkKeyExchangeCommandDTO(
						PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA, "AP2",
						new AccessPointNetworkKeyExchangeDTO(new EncryptedNetworkKey(A, B, C, D, E))),
				new PersistenceAccessPointNetworkKeyExchangeCommandDTO());
		assertEquals(Arrays.asList(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_NETWORK_KEY_EXCHANGE_DATA, "AP2"),
				Arrays.asList(keyCmd.getCommandType(), keyCmd.getAccessPointId()));
		// Each of the five key parts is compared with the array given at its constructor position.
		EncryptedNetworkKey key = keyCmd.getNetworkKeyExchange().getEncryptedNetworkKey();
		assertArrayEquals(A, key.getOtk());
		assertArrayEquals(B, key.getMicNwk());
		assertArrayEquals(C, key.getEncNwk2());
		assertArrayEquals(D, key.getMicNwk2());
		assertArrayEquals(E, key.getNonceNwk2());
	}
}
