/*
 * Carries one received frame across the event bus as flat JSON: a sender fills it through the
 * constructor and calls toJson, and a receiver calls init on an instance made with the no-argument
 * constructor. Both sides use the same four keys.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

/**
 * An HmIP frame that an access point received, with the time it was received and its RSSI.
 */
public class IncomingFrameDTO extends AbstractDataTransferObject {

    /**
     * Defined here, while the other three keys come from EventBusObjectIdentifier.
     */
    private static final String JSON_ELEMENT_FRAME_RSSI = "frame.rssi";

    private String accessPointId;

    private byte[] frameData;

    private long timestamp;

    private int rssi;

    public IncomingFrameDTO() {
    }

    public IncomingFrameDTO(String accessPointId, byte[] frameData, long timestamp, int rssi) {
        this.accessPointId = accessPointId;
        this.frameData = frameData;
        this.timestamp = timestamp;
        this.rssi = rssi;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public byte[] getFrameData() {
        return frameData;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public void init(JsonObject json) {
        super.init(json);
        accessPointId = json.getString(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID);
        // The bytes travel as base64 in encoded JSON, e.g. {0x01, 0x02} as "AQI="; a missing key
        // leaves frameData null.
        frameData = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_DATA);
        // A missing timestamp or RSSI reads as 0, so it cannot be told apart from a sent 0.
        timestamp = json.getLong(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_TIMESTAMP, 0L);
        rssi = json.getInteger(JSON_ELEMENT_FRAME_RSSI, 0);
    }

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = super.toJson();
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_ACCESS_POINT_ID, accessPointId);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_DATA, frameData);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_FRAME_TIMESTAMP, timestamp);
        jsonObject.put(JSON_ELEMENT_FRAME_RSSI, rssi);
        return jsonObject;
    }
}
