/*
 * Collects the string constants that components share so that senders and receivers agree on the
 * same names: keys for fields inside JSON message bodies, queue names, shared map names, and names
 * for the scheduler, access point handling and the rule engine. Nothing here runs. The values
 * matter only through the code that reads them, such as the inclusion DTOs, whose init and toJson
 * look up the inclusion keys below. Each field is initialised from a literal, so it is a
 * compile-time constant, and Java copies its value into every class that references it. Changing a
 * value therefore means recompiling those classes too.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.vertx.eventbus.dto.CommonEventBusIdentifier;

/**
 * Extends CommonEventBusIdentifier, so code that refers to this interface also reaches the names
 * declared there.
 */
public interface EventBusObjectIdentifier extends CommonEventBusIdentifier {

    //
    // json elements
    //

    public final static String JSON_ELEMENT_FRAME_DATA = "frame.data";
    /**
     * The dots in these keys are part of one flat name. Vert.x JsonObject treats 'frame.data' as a
     * single key, not as a path into a nested object, so all of these fields sit side by side at
     * the top level of a body.
     */
    public final static String JSON_ELEMENT_FRAME_TIMESTAMP = "frame.timestamp";
    public final static String JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_AP = "inclusion.networkkey.encrypted.ap";
    public final static String JSON_ELEMENT_INCLUSION_NONCE_AP = "inclusion.nonce.ap";
    /**
     * Several keys in this group are read by InclusionKeyServerBaseDTO.init and written by its
     * toJson. The value is the exact field name in the body, so if one side is built with an
     * edited value, the other side reads that field as missing.
     */
    public final static String JSON_ELEMENT_INCLUSION_JD_ADDRESS = "inclusion.joining.device.address";
    public final static String JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS = "inclusion.joining.device.newaddress";
    /**
     * This key is optional. The base DTO writes it only when the router address is non-null, and
     * sets the field to null when the key is absent, so a missing key is how a null router address
     * travels.
     */
    public final static String JSON_ELEMENT_INCLUSION_JD_ROUTER_ADDRESS = "inclusion.joining.device.router.address";
    public final static String JSON_ELEMENT_INCLUSION_OTK_MIC = "inclusion.mic.otk";
    public final static String JSON_ELEMENT_INCLUSION_OTK = "inclusion.otk";
    public final static String JSON_ELEMENT_INCLUSION_MIC_JD = "inclusion.mic.jd";
    public final static String JSON_ELEMENT_INCLUSION_NONCE_JD = "inclusion.nonce.jd";
    public final static String JSON_ELEMENT_INCLUSION_NONCE_KS = "inclusion.nonce.ks";
    public final static String JSON_ELEMENT_INCLUSION_NWK_MIC = "inclusion.networkkey.mic";
    /**
     * This key, NONCE_KS above, and the key-mode and accepted keys below are handled only by
     * InclusionKeyServerResponseDTO; the base DTO neither reads nor writes them.
     */
    public final static String JSON_ELEMENT_INCLUSION_ENCRYPTED_NWK_JD = "inclusion.networkkey.encrypted.jd";
    public final static String JSON_ELEMENT_INCLUSION_JD_SGTIN = "inclusion.joining.device.id";
    /**
     * This key is read back with a default of 0 and narrowed to a byte, so values outside
     * -128..127 wrap; for example, 200 becomes -56.
     */
    public final static String JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE = "inclusion.joining.device.operation.mode";
    public final static String JSON_ELEMENT_INCLUSION_MANUFACTURER_FIRMWARE_VERSION = "inclusion.manufacturer.firmware.version";
    public final static String JSON_ELEMENT_INCLUSION_KEY_MODE_LOCAL = "inclusion.key.mode.local";
    public final static String JSON_ELEMENT_INCLUSION_ACCEPTED = "inclusion.accepted";
    public final static String JSON_ELEMENT_PERSISTENCE_COMMAND = "persistence.command";
    public final static String JSON_ELEMENT_FIRMWARE_UPDATE_COMMAND = "firmwareupdate.command";
    public final static String JSON_ELEMENT_FIRMWARE_UPDATE_NOTIFICATION = "firmwareupdate.notification";
    public final static String JSON_ELEMENT_FIRMWARE_LIVE_UPDATE_START_UPDATE_RESPONSE_CODE = "liveupdate.start.update.response";
    public final static String JSON_ELEMENT_FIRMWARE_UPDATE_LOAD_SELECTION = "firmwareupdate.loadselection";
    public final static String JSON_ELEMENT_ACCESS_POINT_COMMAND = "access.point.command";
    public final static String JSON_ELEMENT_ACCESS_POINT_COMMAND_FIRMWARE_UPDATE = "access.point.command.firmware.update";
    public final static String JSON_ELEMENT_ACCESS_POINT_COMMAND_CONFIGURATION = "access.point.command.configuration";
    public final static String JSON_ELEMENT_ACCESS_POINT_COMMAND_ROUTER_CONFIGURATION = "access.point.command.router.configuration";
    public final static String JSON_ELEMENT_ACCESS_POINT_COMMAND_ENABLE_ROUTING = "access.point.command.enable.routing";
    public final static String JSON_ELEMENT_ACCESS_POINT_COMMAND_CLOSE = "access.point.command.close";
    public final static String JSON_ELEMENT_RFD_EVENT_PROXY_COMMAND_TYPE = "backend.rfd.event.proxy.command.type";
    public final static String JSON_ELEMENT_RFD_EVENT_PROXY_COMMAND_VALUE = "backend.rfd.event.proxy.command.value";

    //
    // queues
    //

    public final static String QUEUE_KEYSERVER_RESPONSE_HMIP = "keyserver.in.hmip";
    /**
     * These are plain strings with no link between them, so a pair such as keyserver.out.hmip and
     * keyserver.in.hmip stays matched only while every component passes the same constant. A
     * changed value leaves the two sides using different names.
     */
    public final static String QUEUE_KEYSERVER_REQUEST_HMIP = "keyserver.out.hmip";
    public final static String QUEUE_KEYSERVER_REQUEST_HMIP_ROUTER = "keyserver.out.hmip.router";
    public final static String QUEUE_RF_OUT_HMIP = "rf.out.hmip";
    public final static String QUEUE_RF_IN_HMIP = "rf.in.hmip";
    public final static String QUEUE_ROUTING_IN_HMIP = "routing.in.hmip";
    public final static String QUEUE_ROUTING_CONTROL_HMIP = "routing.control.hmip";
    public final static String QUEUE_FIRMWARE_UPDATE_LOADER_COMMAND = "firmware.update.loader.command";
    public final static String QUEUE_FIRMWARE_UPDATE_HANDLER_RESPONSE = "firmware.update.handler.response";
    public final static String QUEUE_FIRMWARE_LIVE_UPDATE_HANDLER_RESPONSE = "firmware.live.update.handler.response";
    public final static String QUEUE_FIRMWARE_UPDATE_NOTIFICATION = "firmware.update.notification";
    public final static String QUEUE_FIRMWARE_LIVE_UPDATE_NOTIFICATION = "firmware.live.update.notification";
    public final static String QUEUE_FIRMWARE_UPDATE_SUB_COMMAND = "firmware.update.subsystem.command";
    public final static String QUEUE_FIRMWARE_LIVE_UPDATE_SUB_COMMAND = "firmware.live.update.subsystem.command";
    public final static String QUEUE_FIRMWARE_LIVE_UPDATE_START_COMMAND_RESPONSE = "firmware.live.update.subsystem.start.command.response";
    public final static String QUEUE_TRANSACTION_SUBSYSTEM = "transaction.subsystem";
    public final static String QUEUE_PERSISTENCE_HMIP = "persistence.hmip";
    public final static String QUEUE_PERSISTENCE_HMIP_PROXY_CONTROL = "persistence.hmip.proxy.control";
    public final static String QUEUE_HAP_OUTGOING_DIRECT_CALLS = "access.point.outgoing.direct.calls";
    public final static String QUEUE_RFD_EVENT_PROXY_CONTROL = "backend.rfd.event.proxy.control";

    public final static String QUEUE_RFD_DEVICE_ACCESSPOINT_CHANGE = "rfd.device.accesspoint.change";
    public final static String QUEUE_RFD_DEVICE_ACCESSPOINT_CHANGE_OUT = "rfd.device.accesspoint.change.out";
    public final static String QUEUE_RFD_DEVICE_ACCESSPOINT_CHANGE_INTERNAL = "rfd.device.accesspoint.change.internal";

    //
    // shared maps
    //

    public final static String SHARED_MAP_HMIP_ACCESSPOINTID_COMMADAPTER = "localserver.hmip.trx.comm.adapter";
    /**
     * Each value is compared as a whole string, so two components reach the same map only if they
     * pass the same constant.
     */
    public final static String SHARED_MAP_HMIP_ACCESSPOINTID_ACCESSPOINT = "devicemanagement.hmip.accesspoints";
    public final static String SHARED_MAP_HMIP_ACCESSPOINTID_ROUTER_ACCESSPOINTID = "devicemanagement.hmip.accesspoints.router";
    public final static String SHARED_MAP_HMIP_ACCESSPOINTID_ROUTER_META_DATA = "devicemanagement.hmip.accesspoint.router.meta.data";
    public final static String SHARED_MAP_HMIP_DEVICEID_DEVICE = "devicemanagement.hmip.devices";
    public final static String SHARED_MAP_HMIP_DEVICETYPES = "devicemanagement.hmip.devicetypes";
    public final static String SHARED_MAP_HMIP_FIRMWARE_IMAGES = "server.core.vertx.firmwareimages";
    public final static String SHARED_MAP_HMIP_FIRMWARE_DIVERGENT_DEVICETYPES = "server.core.vertx.divergentdevicetypes";
    public final static String SHARED_MAP_LEGACY_RESPONSE_QUEUE = "legacy.response.queue";
    public final static String SHARED_MAP_LEGACY_CLIENTS = "legacy.clients";
    public final static String SHARED_MAP_HMIP_DEVICEID_KEY = "devicemanagment.hmip.devices.keys";

    //
    // scheduling queues
    //

    public final static String QUEUE_BACKEND_SCHEDULER_SHUTDOWN = "scheduler.shutdown";
    public final static String QUEUE_NAME_HAP_CONNECTION_TERMINATE = "access.point.connection.terminate";

    // blacklist for faulty accesspoints
    public final static String SHARED_MAP_HMIP_ACCESSPOINTID_BLACKLIST = "server.hmip.core.access.point.blacklist";

    //
    // data exchange with access points
    //

    public final static String SHARED_MAP_HMIP_ACCESSPOINTID_EXCHANGE_METADATA = "server.hmip.core.access.point.exchange.metadata";

    //
    // rule engine
    //

    public final static String SHARED_MAP_RULE_META_DATA = "rule.meta.data.map";

    public final static String QUEUE_NAME_RULE_HANDLER = "rule.handler";

    /**
     * The rule keys follow the same flat-key convention as the others: 'rule.account.id' is one
     * top-level field name, not a nested path.
     */
    public final static String JSON_ELEMENT_RULE_ACCOUNT_ID = "rule.account.id";
    public final static String JSON_ELEMENT_RULE_OBJECT_ID = "rule.object.id";
    public final static String JSON_ELEMENT_RULE_COMMAND = "rule.command";
    public final static String JSON_ELEMENT_RULE_TYPE = "rule.type";

}
