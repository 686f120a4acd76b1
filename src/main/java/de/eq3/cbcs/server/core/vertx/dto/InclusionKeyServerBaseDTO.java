/*
 * Holds the fields of an inclusion message: an access point id, device identifier, addresses and
 * key material as byte arrays, an operation mode and a firmware version. A body becomes an
 * instance through the no-argument constructor followed by init, and an instance becomes a body
 * through toJson. Each of those two methods calls its parent first and then handles its own keys,
 * and InclusionKeyServerResponseDTO follows the same pattern when it adds its fields. The router
 * address is the one optional field and is handled separately in both directions.
 */
package de.eq3.cbcs.server.core.vertx.dto;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import io.vertx.core.json.JsonObject;

public class InclusionKeyServerBaseDTO extends AbstractDataTransferObject {

    private String accessPointId;

    private byte[] joiningDeviceSgtin;

    private byte[] networkKeyMic;

    private byte[] oneTimeKeyMic;

    private byte[] oneTimeKey;

    private byte[] joiningDeviceAddress;

    private byte[] joiningDeviceNewAddress;

    /**
     * This stays null unless init finds the router-address key or the setter is called. The
     * nine-argument constructor leaves it unset, which is why the response DTO sets it separately.
     */
    private byte[] joiningDeviceRouterAddress = null;

    private byte operationMode;

    private int manufacturerFirmwareVersion;

    /**
     * Used before init, which assigns every field from the JSON.
     */
    public InclusionKeyServerBaseDTO() {
    }

    /**
     * Stores each argument as given. Arrays are kept by reference, so later writes to a passed
     * array show up in this object.
     */
    public InclusionKeyServerBaseDTO(String accessPointId, byte[] joiningDeviceSgtin, byte[] networkKeyMic, byte[] oneTimeKeyMic, byte[] oneTimeKey, byte[] joiningDeviceAddress, byte[] joiningDeviceNewAddress, byte operationMode, int manufacturerFirmwareVersion) {
        this.accessPointId = accessPointId;
        this.joiningDeviceSgtin = joiningDeviceSgtin;
        this.networkKeyMic = networkKeyMic;
        this.oneTimeKeyMic = oneTimeKeyMic;
        this.oneTimeKey = oneTimeKey;
        this.joiningDeviceAddress = joiningDeviceAddress;
        this.joiningDeviceNewAddress = joiningDeviceNewAddress;
        this.operationMode = operationMode;
        this.manufacturerFirmwareVersion = manufacturerFirmwareVersion;
    }

    public String getAccessPointId() {
        return accessPointId;
    }

    public void setAccessPointId(String accessPointId) {
        this.accessPointId = accessPointId;
    }

    /**
     * Like the other byte-array getters, this returns the stored array itself, so writing into the
     * result changes this DTO.
     */
    public byte[] getJoiningDeviceSgtin() {
        return joiningDeviceSgtin;
    }

    public void setJoiningDeviceSgtin(byte[] joiningDeviceSgtin) {
        this.joiningDeviceSgtin = joiningDeviceSgtin;
    }

    public byte[] getNetworkKeyMic() {
        return networkKeyMic;
    }

    public void setNetworkKeyMic(byte[] networkKeyMic) {
        this.networkKeyMic = networkKeyMic;
    }

    public byte[] getOneTimeKeyMic() {
        return oneTimeKeyMic;
    }

    public void setOneTimeKeyMic(byte[] oneTimeKeyMic) {
        this.oneTimeKeyMic = oneTimeKeyMic;
    }

    public byte[] getOneTimeKey() {
        return oneTimeKey;
    }

    public void setOneTimeKey(byte[] oneTimeKey) {
        this.oneTimeKey = oneTimeKey;
    }

    public byte[] getJoiningDeviceAddress() {
        return joiningDeviceAddress;
    }

    public void setJoiningDeviceAddress(byte[] joiningDeviceAddress) {
        this.joiningDeviceAddress = joiningDeviceAddress;
    }

    public byte[] getJoiningDeviceNewAddress() {
        return joiningDeviceNewAddress;
    }

    public void setJoiningDeviceNewAddress(byte[] joiningDeviceNewAddress) {
        this.joiningDeviceNewAddress = joiningDeviceNewAddress;
    }

    public byte[] getJoiningDeviceRouterAddress() {
        return joiningDeviceRouterAddress;
    }

    public void setJoiningDeviceRouterAddress(byte[] joiningDeviceRouterAddress) {
        this.joiningDeviceRouterAddress = joiningDeviceRouterAddress;
    }

    public byte getOperationMode() {
        return operationMode;
    }

    public void setOperationMode(byte operationMode) {
        this.operationMode = operationMode;
    }

    public int getManufacturerFirmwareVersion() {
        return manufacturerFirmwareVersion;
    }

    public void setManufacturerFirmwareVersion(int manufacturerFirmwareVersion) {
        this.manufacturerFirmwareVersion = manufacturerFirmwareVersion;
    }

    @Override
    public void init(JsonObject json) {
        // The parent is initialised first. Each getBinary below returns null when its key is
        // missing, and Vert.x decodes a Base64 string value into bytes.
        super.init(json);
        // Reads the id under the literal 'accesspoint.id', the same literal toJson writes, so the
        // two must change together.
        accessPointId = json.getString("accesspoint.id");
        joiningDeviceSgtin = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_SGTIN);
        networkKeyMic = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NWK_MIC);
        oneTimeKeyMic = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK_MIC);
        oneTimeKey = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK);
        joiningDeviceAddress = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_ADDRESS);
        joiningDeviceNewAddress = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS);
        // A missing key leaves the field null, which matches toJson omitting the key when the
        // address is null.
        if (json.containsKey(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_ROUTER_ADDRESS)) {
            joiningDeviceRouterAddress = json.getBinary(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_ROUTER_ADDRESS);
        } else {
            joiningDeviceRouterAddress = null;
        }
        // A missing key gives 0. byteValue keeps only the low eight bits, so 255 in the JSON
        // becomes -1 here.
        operationMode = json.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE,0).byteValue();
        // This also defaults to 0 when the key is absent, so an explicit 0 cannot be told apart
        // from a missing version.
        manufacturerFirmwareVersion = json.getInteger(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_MANUFACTURER_FIRMWARE_VERSION, 0);
    }

    @Override
    public JsonObject toJson() {
        // Starts from the parent's object so its keys sit alongside these. Every field except the
        // router address is put unconditionally, even when it is null.
        JsonObject jsonObject = super.toJson();
        jsonObject.put("accesspoint.id", accessPointId);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_SGTIN, joiningDeviceSgtin);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_NWK_MIC, networkKeyMic);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK_MIC, oneTimeKeyMic);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_OTK, oneTimeKey);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_ADDRESS, joiningDeviceAddress);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_NEW_ADDRESS, joiningDeviceNewAddress);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_OPERATION_MODE, operationMode);
        jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_MANUFACTURER_FIRMWARE_VERSION, manufacturerFirmwareVersion);
        // Leaving the key out when the address is null lets init on the receiving side restore
        // null through its containsKey branch.
        if (joiningDeviceRouterAddress != null) {
            jsonObject.put(EventBusObjectIdentifier.JSON_ELEMENT_INCLUSION_JD_ROUTER_ADDRESS, joiningDeviceRouterAddress);
        }
        return jsonObject;
    }
}
