package de.eq3.cbcs.server.core.otau.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of the divergent device type file, read with Jackson:
 * <pre>
 * { "divergentDeviceTypes": [
 *     { "manufacturerCode": 1, "deviceTypeId": 258, "companyPrefix": 1234567,
 *       "oemPrefix": "A1", "virtualManufacturerCode": 4 } ] }
 * </pre>
 */
public class DivergentDeviceTypeList {

    /**
     * Starts empty, so a file without divergentDeviceTypes gives an empty list, not null.
     */
    private List<DivergentDeviceTypeEntry> divergentDeviceTypes = new ArrayList<>();

    public List<DivergentDeviceTypeEntry> getDivergentDeviceTypes() {
        return divergentDeviceTypes;
    }

    public void setDivergentDeviceTypes(List<DivergentDeviceTypeEntry> divergentDeviceTypes) {
        this.divergentDeviceTypes = divergentDeviceTypes;
    }
}
