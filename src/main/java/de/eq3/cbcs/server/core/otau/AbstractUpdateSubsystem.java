/*
 * Joins four Vert.x shared local maps when the verticle starts, so subclasses read the same access
 * point, device, firmware and divergent device type data as other code using these map names in
 * the same Vert.x instance. start must run before any lookup, because the maps are assigned only
 * there. The divergent device type map is filled from a JSON file named by a service property.
 * getDivergentDeviceType uses that map to swap in a virtual manufacturer code for matching
 * devices.
 */
package de.eq3.cbcs.server.core.otau;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicemanagement.HMIPDevice;
import de.eq3.cbcs.server.core.SGTIN;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceTypeMapKey;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPDevice;
import de.eq3.cbcs.server.core.otau.util.DivergentDeviceTypeEntry;
import de.eq3.cbcs.server.core.otau.util.DivergentDeviceTypeList;
import de.eq3.cbcs.server.core.otau.util.FirmwareImage;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.InvalidParameterLengthException;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;

/** Base class for update subsystems, holding the shared caches.
 */
public class AbstractUpdateSubsystem extends AbstractVerticle {
  
    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AbstractUpdateSubsystem.class);

    protected LocalMap<String, ShareableHMIPAccessPoint> accessPointMap;
    protected LocalMap<String, ShareableHMIPDevice> deviceMap;

    /**
     * Currently known firmwares.
     */
    protected LocalMap<DeviceTypeMapKey, FirmwareImage> firmwareMap;
    
    /** Entries for {@link DeviceType}s which need a virtual device type.
     */
    private LocalMap<DeviceTypeMapKey, DivergentDeviceTypeEntry> divergentDeviceTypeMap;

    @Override
    public void start() throws Exception {
        super.start();
        accessPointMap = vertx.sharedData().<String, ShareableHMIPAccessPoint> getLocalMap("devicemanagement.hmip.accesspoints");
        deviceMap = vertx.sharedData().<String, ShareableHMIPDevice> getLocalMap("devicemanagement.hmip.devices");
        firmwareMap = vertx.sharedData().<DeviceTypeMapKey, FirmwareImage> getLocalMap("server.core.vertx.firmwareimages");
        divergentDeviceTypeMap = vertx.sharedData().<DeviceTypeMapKey, DivergentDeviceTypeEntry> getLocalMap("server.core.vertx.divergentdevicetypes");

        // An empty property value skips loading, so the shared divergent map keeps whatever it
        // already holds.
        final String divergentDeviceTypeFile = ServiceProperties.get("FirmwareUpdate.BG.OTAU.divergent.device.type.definition.file");
        if (!divergentDeviceTypeFile.isEmpty()) {
            buildDivergentDeviceTypeMap(divergentDeviceTypeFile);
        }
    }
    
    /**
     * An unreadable file is only logged at debug level. A parse failure is logged as an error, and
     * any entries put before the failure stay in the map.
     */
    protected void buildDivergentDeviceTypeMap(String divergentDeviceTypeFile) {
        File f = new File(divergentDeviceTypeFile);
        if (f.canRead()) {
            ObjectMapper mapper = new ObjectMapper();
            
            try {
                DivergentDeviceTypeList divergentDeviceTypeList = mapper.reader().forType(DivergentDeviceTypeList.class).readValue(f);

                for (DivergentDeviceTypeEntry entry : divergentDeviceTypeList.getDivergentDeviceTypes()) {
                    // Keys combine manufacturer code and device type id, so a later entry with the
                    // same pair replaces an earlier one.
                    divergentDeviceTypeMap.put(new DeviceTypeMapKey(entry.getManufacturerCode(), entry.getDeviceTypeId()), entry);
                }
            } catch (Exception e) {
                logger.error("Could not parse " + divergentDeviceTypeFile, e);
            }
        } else {
            logger.debug("Cannot read "+ divergentDeviceTypeFile);
        }
    }
    
    protected DeviceType getDivergentDeviceType(HMIPDevice device) {
        // The key is built from the device's own type, so only types listed in the file can match.
        DivergentDeviceTypeEntry entry = divergentDeviceTypeMap.get(new DeviceTypeMapKey(device.getDeviceType()));
        if (entry != null) {
            try {
                SGTIN sgtinInstance = new SGTIN(device.getID());
                // Either a matching company prefix or a matching OEM serial prefix is enough to
                // select the virtual type.
                if (sgtinInstance.getCompanyPrefix() == entry.getCompanyPrefix() || sgtinInstance.getSerialNumberOemPrefix().equals(entry.getOemPrefix())) {
                    // The result pairs the device's type with the entry's virtual manufacturer
                    // code.
                    return new DeviceType(device.getDeviceType(), entry.getVirtualManufacturerCode());
                }
            } catch (InvalidParameterLengthException e) {
                // A malformed SGTIN is logged and falls through to the device's real type.
                logger.error("The sgtin was malformed", e);
            }
        }
        
        // Reached when no entry exists, neither prefix matches, or the SGTIN could not be parsed.
        return device.getDeviceType();
    }
}
