package de.eq3.cbcs.server.core.otau.util;

import io.vertx.core.shareddata.Shareable;

/**
 * A device type whose devices of one company (SGTIN company prefix) or OEM (serial number prefix) get their
 * firmware as another, virtual device type: the type given by manufacturer code and device type id is
 * treated as the same type id of the virtual manufacturer code.
 * <p>
 * Read from the JSON file named by FirmwareUpdate.BG.OTAU.divergent.device.type.definition.file, see
 * {@link DivergentDeviceTypeList}.
 */
public class DivergentDeviceTypeEntry implements Shareable {

    /**
     * manufacturerCode and deviceTypeId name the real type; only the manufacturer code is
     * replaced, the type id stays.
     */
    private int manufacturerCode;
    private int deviceTypeId;
    private long companyPrefix;
    private String oemPrefix;
    private int virtualManufacturerCode;

    /**
     * Getters and setters are what the JSON binding of the file fills and reads.
     */
    public int getManufacturerCode() {
        return manufacturerCode;
    }

    public void setManufacturerCode(int manufacturerCode) {
        this.manufacturerCode = manufacturerCode;
    }

    public int getDeviceTypeId() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(int deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    public long getCompanyPrefix() {
        return companyPrefix;
    }

    public void setCompanyPrefix(long companyPrefix) {
        this.companyPrefix = companyPrefix;
    }

    public String getOemPrefix() {
        return oemPrefix;
    }

    public void setOemPrefix(String oemPrefix) {
        this.oemPrefix = oemPrefix;
    }

    public int getVirtualManufacturerCode() {
        return virtualManufacturerCode;
    }

    public void setVirtualManufacturerCode(int virtualManufacturerCode) {
        this.virtualManufacturerCode = virtualManufacturerCode;
    }
}
