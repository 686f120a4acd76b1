package de.eq3.cbcs.server.core.vertx;

import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.INCLUSION_REQUEST;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.JSON_DEVICE_TYPE_ID;
import static de.eq3.cbcs.lib.remotecommadapter.adapter.HomeMaticIPTRXRemoteCommAdapter.JSON_MANUFACTURER_CODE;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.InclusionMetadata;
import de.eq3.cbcs.devicemanagement.InclusionMode;
import de.eq3.cbcs.devicemanagement.InclusionState;
import de.eq3.cbcs.devicemanagement.LanRouterState;
import de.eq3.cbcs.devicemanagement.Transaction;
import de.eq3.cbcs.devicemanagement.TransactionPriority;
import de.eq3.cbcs.hmipcommand.AbstractObjectModelCommand;
import de.eq3.cbcs.hmipcommand.SendInclusionAcceptCommand;
import de.eq3.cbcs.protocol.hmip.networkmanagement.InclusionKeyMode;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicedescriptions.ShareableDeviceTypeList;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerRequestDTO;
import de.eq3.cbcs.server.core.vertx.dto.InclusionKeyServerResponseDTO;
import de.eq3.cbcs.server.core.vertx.dto.StartWorkerDTO;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceCommandType;
import de.eq3.cbcs.server.core.vertx.dto.persistence.PersistenceDeviceCommandDTO;
import de.eq3.cbcs.server.core.vertx.handler.RouterInitHandler;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.vertx.eventbus.dto.notification.AccessPointDevicesNotificationDTO;
import de.eq3.cbcs.vertx.eventbus.dto.notification.BackendNotificationType;
import de.eq3.cbcs.vertx.eventbus.dto.objects.DeviceDTO;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.json.JsonObject;
import io.vertx.core.shareddata.LocalMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Devices join the network of an access point. An inclusion request of its coprocessor
 * (HomeMaticIPTRXRemoteCommAdapter.INCLUSION_REQUEST) is taken for a device the access point holds (re-inclusion, at
 * any time), or for a new device of a known type (devicemanagement.hmip.devicetypes) while the access point is in
 * install mode and, in MODE_LIST, has the device on its whitelist. The request goes to the key server worker
 * ("keyserver.out.hmip") with the device's key for VIA_DEVICE_LOCAL_KEY (from the whitelist, or the device's stored
 * inclusion metadata). An accepted answer ("keyserver.in.hmip") becomes a transaction of the access point: the accept
 * (SendInclusionAcceptCommand), then, after its ACK, the inclusion: a new device (its address as the server assigns
 * one to an access point: random, first byte 0xb0..0xbf, unused by the access point and its devices) goes into
 * devicemanagement.hmip.devices and to its access point, the device is saved and DEVICE_INCLUDED (DEVICE_REINCLUDED
 * for a known one) is published. A refusal, a NAK or no answer to the accept leaves no device. A request of a device
 * whose request is still at the key server is dropped. The answer for a router access point in KEY_EXCHANGE_REQUESTED
 * (RouterKeyServerWorker in LOCAL mode) goes to RouterInitHandler.
 */
public class InclusionHandler extends AbstractVerticle {

    private static final IEQ3Logger logger = EQ3LoggerFactory.getLogger(InclusionHandler.class);
    private static final String CALLER_ID = "inclusion";

    /** the devices whose request is at the key server, by SGTIN */
    private final Map<String, ShareableHMIPDevice> pending = new HashMap<>();
    private final Random random = new Random();
    private LocalMap<String, ShareableHMIPAccessPoint> accessPoints;
    private LocalMap<String, ShareableHMIPDevice> devices;
    private LocalMap<DeviceTypeMapKey, ShareableDeviceTypeList> deviceTypes;

    @Override
    public void start() {
        accessPoints = vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints");
        devices = vertx.sharedData().getLocalMap("devicemanagement.hmip.devices");
        deviceTypes = vertx.sharedData().getLocalMap("devicemanagement.hmip.devicetypes");
        vertx.eventBus().<JsonObject>consumer(INCLUSION_REQUEST, message -> request(message.body()));
        vertx.eventBus().<JsonObject>consumer("keyserver.in.hmip", message -> answer(message.body()));
    }

    private void request(JsonObject body) {
        InclusionKeyServerRequestDTO request = new InclusionKeyServerRequestDTO();
        request.init(body);
        String sgtin = ByteArrayUtils.getHexString(request.getJoiningDeviceSgtin());
        ShareableHMIPAccessPoint accessPoint = accessPoints.get(request.getAccessPointId());
        ShareableHMIPDevice device = devices.get(sgtin);
        // Requests for an unknown access point are dropped. So is a second request while the first
        // for the same SGTIN is at the key server, so only one answer per device is awaited.
        if (accessPoint == null || pending.containsKey(sgtin)) {
            return;
        }
        // A device held under another access point is handled like a new one. It must pass install
        // mode and whitelist here, and it gets a new object and address.
        if (device == null || !accessPoint.getID().equals(device.getAccessPointID())) {
            device = newDevice(accessPoint, sgtin, body.getInteger(JSON_MANUFACTURER_CODE), body.getInteger(JSON_DEVICE_TYPE_ID),
                    request.getManufacturerFirmwareVersion());
            if (device == null) {
                return;
            }
        }
        InclusionMetadata metadata = device.getInclusionMetaData();
        // The device key goes along only for VIA_DEVICE_LOCAL_KEY. Otherwise the key worker looks
        // the key up itself.
        if (metadata != null && metadata.getKeyMode() == InclusionKeyMode.VIA_DEVICE_LOCAL_KEY) {
            request.setJoiningDeviceKey(metadata.getInclusionKey());
        }
        request.setJoiningDeviceNewAddress(ByteArrayUtils.getBytes(device.getAddress()));
        // Entered before the send so that the answer always finds it; answer() removes it again.
        pending.put(sgtin, device);
        vertx.eventBus().send("keyserver.out.hmip", request.toJson());
    }

    /** A new device that may join the access point, else null. */
    private ShareableHMIPDevice newDevice(ShareableHMIPAccessPoint accessPoint, String sgtin, int manufacturerCode, int deviceTypeId,
            int firmwareVersion) {
        InclusionMode mode = accessPoint.getInclusionMode();
        ShareableDeviceTypeList types = deviceTypes.get(new DeviceTypeMapKey(manufacturerCode, deviceTypeId));
        DeviceType type = types != null ? types.getDeviceTypeByVersion(firmwareVersion) : null;
        // && binds before ||: refused in MODE_OFF, in MODE_LIST without a whitelist entry, or when
        // no device type matches the firmware version.
        if (mode == InclusionMode.MODE_OFF || mode == InclusionMode.MODE_LIST && !accessPoint.inclusionWhiteListContains(sgtin) || type == null) {
            logger.info("AP {}: device {} refused (install mode {}, device type {})", accessPoint.getID(), sgtin, mode, type);
            return null;
        }
        ShareableHMIPDevice device = new ShareableHMIPDevice(sgtin, type.getDeviceDescription(), newAddress(accessPoint), firmwareVersion, 0,
                (byte) 0, ListenerMode.PERMANENT_LISTENER, type);
        device.setInclusionMetaData(accessPoint.getInclusionDataFromWhiteList(sgtin));
        return device;
    }

    private String newAddress(ShareableHMIPAccessPoint accessPoint) {
        String address;
        do {
            // nextInt(0x100000) gives 0..0xFFFFF, five hex digits after "B". For example, 0x1A2B3
            // gives "B1A2B3", so every address runs from "B00000" to "BFFFFF".
            address = String.format("B%05X", random.nextInt(0x100000));
        } while (address.equals(accessPoint.getAddress()) || accessPoint.getDeviceMap().containsKey(address));
        return address;
    }

    private void answer(JsonObject body) {
        InclusionKeyServerResponseDTO response = new InclusionKeyServerResponseDTO();
        response.init(body);
        String sgtin = ByteArrayUtils.getHexString(response.getJoiningDeviceSgtin());
        // An access point joining as a router is looked up by its SGTIN. Its answer goes to
        // RouterInitHandler before the pending map is touched, so it never reaches the device
        // path.
        if (accessPoints.get(sgtin) != null && accessPoints.get(sgtin).getLanRouterState() == LanRouterState.KEY_EXCHANGE_REQUESTED) {
            RouterInitHandler.accepted(vertx, response);
            return;
        }
        // Removed before any check, so a repeated or late answer finds nothing and is dropped.
        // After a refusal, a new request of the device is taken again.
        ShareableHMIPDevice device = pending.remove(sgtin);
        ShareableHMIPAccessPoint accessPoint = accessPoints.get(response.getAccessPointId());
        if (device == null || accessPoint == null) {
            return;
        }
        if (!response.isAccepted()) {
            logger.info("AP {}: device {} refused by the key server", accessPoint.getID(), sgtin);
            return;
        }
        // The buffer is fixed at 39 bytes. put throws BufferOverflowException if the parts are
        // longer, and shorter parts leave zero bytes at the end.
        byte[] accept = ByteBuffer.allocate(39).put(response.getJoiningDeviceSgtin()).put(ByteArrayUtils.getBytes(device.getAddress()))
                .put(response.getKeyServerNonce()).put(response.getJoiningDeviceEncryptedNetworkKey()).put(response.getNetworkKeyMic()).array();
        // As the second command of the transaction, this runs only after the accept command.
        AbstractObjectModelCommand include = new AbstractObjectModelCommand() {
            @Override
            public boolean executeCommand() {
                include(accessPoint, device);
                return true;
            }
        };
        // If the transaction is not added, the device is not included and its pending entry is
        // already gone.
        if (accessPoint.getTransactionManager().addTransaction(new Transaction(CALLER_ID, -1, TransactionPriority.NORMAL, null,
                new ArrayList<>(Arrays.asList(new SendInclusionAcceptCommand(accept), include))))) {
            vertx.eventBus().send("rf.out.hmip", new StartWorkerDTO(accessPoint.getID()).toJson());
        }
    }

    /** The coprocessor acknowledged the accept: the device is part of the network. */
    private void include(ShareableHMIPAccessPoint accessPoint, ShareableHMIPDevice device) {
        // Identity, not equality: only the very object stored in the device map counts as
        // re-included. A device taken over from another access point replaces the entry under its
        // SGTIN.
        boolean known = devices.get(device.getID()) == device;
        device.setInclusionState(InclusionState.INCLUDED);
        if (!known) {
            devices.put(device.getID(), device);
            accessPoint.addDevice(device);
        }
        logger.info("AP {}: device {} {}included with address {}", accessPoint.getID(), device.getID(), known ? "re" : "", device.getAddress());
        // The notification is published once the persistence verticle answers, whether the save
        // succeeded or failed.
        vertx.eventBus().send("persistence.hmip", new PersistenceDeviceCommandDTO(PersistenceCommandType.PERSISTENCE_COMMAND_SAVE_DEVICE,
                device.getID()).toJson(), saved -> vertx.eventBus().publish("backend.notification.hmip",
                        new AccessPointDevicesNotificationDTO(accessPoint.getID(), CALLER_ID, -1, known ? BackendNotificationType.DEVICE_REINCLUDED
                                : BackendNotificationType.DEVICE_INCLUDED, Collections.singletonList(new DeviceDTO(device.getID()))).toJson()));
    }
}
