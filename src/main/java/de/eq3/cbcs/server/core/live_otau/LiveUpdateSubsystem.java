/*
 * Loads firmware images from a directory into the inherited firmwareMap once at start, then serves
 * two event bus queues: start commands, which check a device and its access point and launch a
 * handler, and handler responses, which retire handlers. The handlers map is the state the two
 * share: startUpdate adds each started handler under its handler id, and the response consumer
 * removes it on its first response other than TASK_STARTED. Only TASK_FINISHED marks the device
 * UP_TO_DATE and asks persistence to save it; any other final code just drops the handler.
 */
package de.eq3.cbcs.server.core.live_otau;

import de.eq3.cbcs.devicemanagement.HMIPDeviceFirmwareLiveUpdateState;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.live_otau.handler.AbstractLiveUpdateHandler;
import de.eq3.cbcs.server.core.otau.AbstractUpdateSubsystem;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.server.core.vertx.dto.EventBusObjectIdentifier;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUBaseHandlerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.otau.response.OTAUHandlerResponseCode;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The live firmware update subsystem. At start it loads the firmware images of the directory named by
 * FirmwareUpdate.Live.OTAU.firmware.directory: a file named {@code TTTTTTTT_VVVVVV} with any extension, TTTTTTTT the
 * manufacturer code and device type id (8 hex digits), VVVVVV the firmware version (6 hex digits, 0xMMmmpp), holds the
 * encrypted image as it is sent to the devices; of several versions of a type the highest counts.
 * <p>
 * A start command on firmware.live.update.subsystem.command ({"device.id": SGTIN}) starts an
 * {@link AbstractLiveUpdateHandler} with the image of the device's (divergent) type; the answer is published on
 * firmware.live.update.subsystem.start.command.response: {"device.id", "liveupdate.start.update.response": a
 * {@link StartResponse} name}. Once the update has finished, the device's live update state is UP_TO_DATE again and
 * saved.
 */
public class LiveUpdateSubsystem extends AbstractUpdateSubsystem {

    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(LiveUpdateSubsystem.class);
    /**
     * The whole file name must match: eight hex digits, an underscore, six hex digits, then
     * optionally a dot and anything. For example, 0001012A_010203.bin gives the groups 0001012A
     * and 010203.
     */
    private static final Pattern IMAGE_NAME = Pattern.compile("([0-9A-Fa-f]{8})_([0-9A-Fa-f]{6})(\\..*)?");

    /** the answers to a start command */
    public enum StartResponse {
        STARTED, UNKNOWN_DEVICE, NO_IMAGE, NOT_CONNECTED, UPDATE_RUNNING
    }

    /**
     * Filled only by startUpdate and emptied only by the response consumer.
     */
    private final Map<String, AbstractLiveUpdateHandler> handlers = new HashMap<>();

    @Override
    public void start() throws Exception {
        // The parent's start runs first, before firmwareMap and the other inherited maps are used
        // here.
        super.start();
        // listFiles returns null for a missing or unreadable directory; the loop then runs over an
        // empty array and loads no image.
        File[] files = new File(ServiceProperties.get("FirmwareUpdate.Live.OTAU.firmware.directory", "./data/firmware")).listFiles();
        for (File file : files != null ? files : new File[0]) {
            Matcher name = IMAGE_NAME.matcher(file.getName());
            if (!name.matches()) {
                logger.warn("{} is not named as a firmware image, skipped", file);
                continue;
            }
            // parseUnsignedInt is needed because eight hex digits can exceed Integer.MAX_VALUE;
            // six digits always fit an int. For 0001012A the key below is 0x0001 (high 16 bits)
            // and 0x012A (low 16 bits).
            int type = Integer.parseUnsignedInt(name.group(1), 16);
            int version = Integer.parseInt(name.group(2), 16);
            DeviceTypeMapKey key = new DeviceTypeMapKey(type >>> 16, type & 0xffff);
            FirmwareImage known = firmwareMap.get(key);
            // An image is replaced only by a strictly higher version. Of two files with the same
            // type and version, the one listed first stays, and listFiles gives no fixed order.
            if (known == null || known.getFirmwareVersion() < version) {
                firmwareMap.put(key, new FirmwareImage(version, Files.readAllBytes(file.toPath())));
                logger.info("Firmware image {} for {}", file, key);
            }
        }
        vertx.eventBus().<JsonObject>consumer(EventBusObjectIdentifier.QUEUE_FIRMWARE_LIVE_UPDATE_SUB_COMMAND,
                message -> startUpdate(message.body().getString(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID)));
        vertx.eventBus().<JsonObject>consumer(EventBusObjectIdentifier.QUEUE_FIRMWARE_LIVE_UPDATE_HANDLER_RESPONSE, message -> {
            OTAUBaseHandlerResponseDTO response = new OTAUBaseHandlerResponseDTO();
            response.init(message.body());
            // Returning here keeps the handler registered, because TASK_STARTED is not a final
            // report.
            if (response.getResponseCode() == OTAUHandlerResponseCode.TASK_STARTED) {
                return;
            }
            // Any other code ends the handler, so it is removed whatever the outcome. An unknown
            // id yields null, and the message then changes nothing.
            AbstractLiveUpdateHandler handler = handlers.remove(response.getHandlerId());
            if (handler != null) {
                logger.info("Live update of device {}: {}", handler.getDevice().getID(), response.getResponseCode());
            }
            if (handler != null && response.getResponseCode() == OTAUHandlerResponseCode.TASK_FINISHED) {
                handler.getDevice().setLiveUpdateState(HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE);
                vertx.eventBus().send(EventBusObjectIdentifier.QUEUE_PERSISTENCE_HMIP,
                        new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE, handler.getDevice().getID()).toJson());
            }
        });
    }

    private void startUpdate(String deviceId) {
        // Each lookup is guarded. A null id, an unknown device, or a device whose access point is
        // not in the map all fall through to UNKNOWN_DEVICE. The image is looked up by the type
        // getDivergentDeviceType gives for the device.
        ShareableHMIPDevice device = deviceId != null ? deviceMap.get(deviceId) : null;
        String accessPointId = device != null ? device.getAccessPointID() : null;
        ShareableHMIPAccessPoint accessPoint = accessPointId != null ? accessPointMap.get(accessPointId) : null;
        FirmwareImage image = device != null ? firmwareMap.get(new DeviceTypeMapKey(getDivergentDeviceType(device))) : null;
        StartResponse answer;
        // The checks run in this order and the first failing one decides; for example, a device
        // without a found access point reports UNKNOWN_DEVICE even when no image exists.
        if (accessPoint == null) {
            answer = StartResponse.UNKNOWN_DEVICE;
        } else if (image == null) {
            answer = StartResponse.NO_IMAGE;
        } else if (!accessPoint.isConnected() || vertx.sharedData().getLocalMap(
                EventBusObjectIdentifier.SHARED_MAP_HMIP_ACCESSPOINTID_COMMADAPTER).get(accessPointId) == null) {
            // Reached when the access point is not connected or has no entry in the comm adapter
            // map; both must hold before a handler is built.
            answer = StartResponse.NOT_CONNECTED;
        } else if (accessPoint.getTransactionManager().isLiveUpdateInProgress()) {
            answer = StartResponse.UPDATE_RUNNING;
        } else {
            AbstractLiveUpdateHandler handler = new AbstractLiveUpdateHandler(vertx, accessPoint, image, device);
            // The handler is registered before start(), so that the response consumer can find it
            // by id.
            handlers.put(handler.getHandlerId(), handler);
            handler.start();
            answer = StartResponse.STARTED;
        }
        logger.info("Live update of device {}: {}", deviceId, answer);
        // Every start command gets exactly one answer, failures included. The device id is echoed
        // as received, null if the command had none.
        vertx.eventBus().publish(EventBusObjectIdentifier.QUEUE_FIRMWARE_LIVE_UPDATE_START_COMMAND_RESPONSE,
                new JsonObject().put(EventBusObjectIdentifier.JSON_ELEMENT_DEVICE_ID, deviceId)
                        .put(EventBusObjectIdentifier.JSON_ELEMENT_FIRMWARE_LIVE_UPDATE_START_UPDATE_RESPONSE_CODE, answer.name()));
    }
}
