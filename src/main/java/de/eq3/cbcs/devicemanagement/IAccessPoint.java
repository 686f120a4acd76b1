package de.eq3.cbcs.devicemanagement;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An access point: the radio of the HmIP network its devices belong to.
 */
public interface IAccessPoint {

    /** the id of the access point (its SGTIN as hex string) */
    String getID();

    /** the network address of the access point (3 bytes as hex string), null until assigned */
    String getAddress();

    /**
     * Expects the same 3-byte hex form that getAddress returns.
     */
    void setAddress(String address);

    boolean wasFirstConnectAfterReset();

    /** @param firstConnect not 0 if the access point connects for the first time after a reset */
    void setFirstConnectionAfterReset(int firstConnect);

    IVersionInformation getVersionInformation();

    void setVersionInformation(IVersionInformation versionInformation);

    /** the device with this network address, null if unknown */
    IDevice getDevice(String hmipAddress);

    /** adds the device (by its address) and makes this its access point */
    void addDevice(IDevice device);

    /** the devices by network address */
    ConcurrentHashMap<String, HMIPDevice> getDeviceMap();

    /**
     * The white list only matters in MODE_LIST; MODE_ALL admits every device and MODE_OFF admits
     * none.
     */
    InclusionMode getInclusionMode();

    /** switching the mode off clears the inclusion white list and timeout */
    void setInclusionMode(InclusionMode inclusionMode);

    void addToInclusionWhiteList(InclusionMetadata inclusionData);

    void addToInclusionWhiteList(String id);

    void addToInclusionWhiteList(Collection<String> ids);

    /**
     * Looks up by device id (the SGTIN hex string), not by network address; the same applies to
     * the other white list methods.
     */
    InclusionMetadata getInclusionDataFromWhiteList(String id);

    InclusionMetadata removeFromInclusionWhiteList(String id);

    void clearInclusionWhiteList();

    boolean inclusionWhiteListContains(String id);

    TransactionManager getTransactionManager();

    void setInclusionTimerID(long timerID);

    long getInclusionTimerID();

    void setInclusionTimeoutTimestamp(long timestamp);

    long getInclusionTimeoutTimestamp();

    long getDisconnectTimestamp();

    void setDisconnectTimestamp(long disconnectTimestamp);

    boolean isLazyLoad();

    void setLazyLoad(boolean lazyLoad);

    boolean isConnected();

    void setConnected(boolean connected);

    float getDutyCycle();

    float getCarrierSense();

    long getFirstConnectTimestamp();

    void setFirstConnectTimestamp(long timestamp);

    long getLastConnectTimestamp();

    void setLastConnectTimestamp(long timestamp);

    long getSecurityCounterOffset();

    void setSecurityCounterOffset(long securityCounterOffset);
}
