/*
 * Holds the in-memory state of one access point, identified by the ID given to the constructor:
 * its attached devices, its inclusion mode with whitelist and timeout, connection timestamps,
 * radio load values, version data and multi-RF routing settings. Devices and whitelist entries sit
 * in concurrent maps keyed by address or device ID, while the other fields are plain values behind
 * paired accessors. Two methods hand out counters: getApplicationSequenceNumber advances before
 * returning, getNextRoutingSecurityCounter after. setConnected and setInclusionMode also update
 * timestamps or the whitelist, which the plain timestamp setters do not.
 */
package de.eq3.cbcs.devicemanagement;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * this class represents a HM-LAN-Access_Point
 */
public class HMIPAccessPoint implements IAccessPoint {
    private final String id;
    private String address;

    private InclusionMode inclusionMode = InclusionMode.MODE_OFF;
    /**
     * Keyed by each device's address, so adding a second device with the same address replaces the
     * first.
     */
    private ConcurrentHashMap<String, HMIPDevice> accessPointDevicesMap = new ConcurrentHashMap<>();
    /**
     * Keyed by device ID; emptied automatically whenever the inclusion mode is set to MODE_OFF.
     */
    private ConcurrentHashMap<String, InclusionMetadata> inclusionWhiteList = new ConcurrentHashMap<>();
    private final TransactionManager transactionManager;
    /**
     * Advanced before each read, so the first value handed out is 1, and after 127 the byte wraps
     * to -128.
     */
    private byte applicationSequenceNumber = 0;
    private long inclusionTimerID = 0;
    private long inclusionTimeoutTimestamp = 0;
    private long disconnectTimestamp = 0;
    private boolean lazyLoad = false;
    private boolean connected = false;
    private float dutyCycle = 0;
    private long dutyCycleUpdateTimeStamp = 0;
    private float carrierSense = 0;
    private long firstConnectTimeStamp;
    private boolean firstConnectionAfterReset;
    private long securityCounterOffset = 0;
    private IVersionInformation versionInformation = new VersionInformation();
    // keep track on each time a connected hmlan is connect
    private long lastConnectTimeStamp;

    public HMIPAccessPoint(String adapterID) {
        firstConnectionAfterReset = false;
        transactionManager = new TransactionManager();
        this.id = adapterID;
    }

    @Override
    public boolean wasFirstConnectAfterReset() {
        return firstConnectionAfterReset;
    }

    @Override
    public void setFirstConnectionAfterReset(int firstConnect) {
        // Any nonzero value counts as true, for example 1 or -1; only 0 gives false.
        firstConnectionAfterReset = (firstConnect !=0);
    }
    @Override
    public IVersionInformation getVersionInformation() {
        return versionInformation;
    }

    @Override
    public void setVersionInformation(IVersionInformation versionInformation) {
        this.versionInformation = versionInformation;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setAddress(String address) {
        this.address = address;
    }

    @Override
    public IDevice getDevice(String hmipAddress) {
        return accessPointDevicesMap.get(hmipAddress);
    }

    @Override
    public void addDevice(IDevice device) {
        device.setAccessPoint(this);
        // The back-reference is set before insertion, and the cast means any IDevice that is not
        // an HMIPDevice throws ClassCastException at this line.
        accessPointDevicesMap.put(device.getAddress(), (HMIPDevice) device);
    }

    @Override
    public ConcurrentHashMap<String, HMIPDevice> getDeviceMap() {
        // Returns the live map itself, so changes made by callers alter this access point's device
        // set.
        return accessPointDevicesMap;
    }

    @Override
    public InclusionMode getInclusionMode() {
        return inclusionMode;
    }

    @Override
    public void setInclusionMode(InclusionMode inclusionMode) {
        // Only MODE_OFF resets anything: the whitelist is cleared and the timeout zeroed, while
        // switching between other modes keeps existing entries.
        this.inclusionMode = inclusionMode;
        if (this.inclusionMode == InclusionMode.MODE_OFF) {
            inclusionWhiteList.clear();
            inclusionTimeoutTimestamp = 0;
        }
    }

    @Override
    public void addToInclusionWhiteList(InclusionMetadata inclusionData) {
        // Stores under the metadata's device ID, overwriting any earlier entry for that ID.
        inclusionWhiteList.put(inclusionData.getDeviceID(), inclusionData);
    }

    @Override
    public void addToInclusionWhiteList(String id) {
        inclusionWhiteList.put(id, new InclusionMetadata(id));
    }

    @Override
    public void addToInclusionWhiteList(Collection<String> ids) {
        // Each ID gets fresh metadata, which replaces any richer InclusionMetadata previously
        // stored for it.
        for (String id : ids) {
            this.inclusionWhiteList.put(id, new InclusionMetadata(id));
        }
    }

    @Override
    public InclusionMetadata getInclusionDataFromWhiteList(String id) {
        return inclusionWhiteList.get(id);
    }

    @Override
    public InclusionMetadata removeFromInclusionWhiteList(String id) {
        return inclusionWhiteList.remove(id);
    }

    @Override
    public void clearInclusionWhiteList() {
        inclusionWhiteList.clear();
    }

    @Override
    public boolean inclusionWhiteListContains(String id) {
        return inclusionWhiteList.containsKey(id);
    }

    @Override
    public TransactionManager getTransactionManager() {
        return this.transactionManager;
    }

    public byte getApplicationSequenceNumber() {
        // Pre-increment then read, so repeated calls return 1, 2, 3 and so on.
        this.applicationSequenceNumber += 1;
        return this.applicationSequenceNumber;
    }

    @Override
    public void setInclusionTimerID(long timerID) {
        this.inclusionTimerID = timerID;
    }

    @Override
    public long getInclusionTimerID() {
        return this.inclusionTimerID;
    }

    @Override
    public void setInclusionTimeoutTimestamp(long timestamp) {
        this.inclusionTimeoutTimestamp = timestamp;
    }

    @Override
    public long getInclusionTimeoutTimestamp() {
        return this.inclusionTimeoutTimestamp;
    }

    @Override
    public long getDisconnectTimestamp() {
        return disconnectTimestamp;
    }

    @Override
    public void setDisconnectTimestamp(long disconnectTimestamp) {
        this.disconnectTimestamp = disconnectTimestamp;
    }

    @Override
    public boolean isLazyLoad() {
        return lazyLoad;
    }

    @Override
    public void setLazyLoad(boolean lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void setConnected(boolean connected) {
        // Connecting stamps the last-connect time and disconnecting stamps the disconnect time,
        // both taken from the current clock before the flag changes.
        if (connected)
            setLastConnectTimestamp(System.currentTimeMillis());
        else
            setDisconnectTimestamp(System.currentTimeMillis());
        this.connected = connected;
    }

    @Override
    public float getDutyCycle() {
        return dutyCycle;
    }

    public void setDutyCycle(float dutyCycle) {
        this.dutyCycle = dutyCycle;
        // Records when the duty cycle was last written, readable through
        // getDutyCycleUpdateTimeStamp.
        dutyCycleUpdateTimeStamp = System.currentTimeMillis();
    }

    public long getDutyCycleUpdateTimeStamp() {
        return dutyCycleUpdateTimeStamp;
    }

    @Override
    public float getCarrierSense() {
        return carrierSense;
    }

    public void setCarrierSense(float carrierSense) {
        this.carrierSense = carrierSense;
    }

    @Override
    public long getFirstConnectTimestamp() {
        return firstConnectTimeStamp;
    }

    @Override
    public void setFirstConnectTimestamp(long timestamp) {
        this.firstConnectTimeStamp = timestamp;
    }

    @Override
    public long getLastConnectTimestamp() {
        return lastConnectTimeStamp;
    }

    @Override
    public void setLastConnectTimestamp(long timestamp) {
        this.lastConnectTimeStamp = timestamp;
    }

    @Override
    public long getSecurityCounterOffset() {
        return this.securityCounterOffset;
    }

    @Override
    public void setSecurityCounterOffset(long securityCounterOffset) {
        this.securityCounterOffset = securityCounterOffset;
    }

    private final AccessPointUpdateMetaData accessPointUpdateMetaData = new AccessPointUpdateMetaData();
    public AccessPointUpdateMetaData getAccessPointUpdateMetaData() {
        return accessPointUpdateMetaData;
    }

    private AccessPointNetworkKeyExchangeState nwkExchangeState = AccessPointNetworkKeyExchangeState.BACKUP_NEEDED;

    public AccessPointNetworkKeyExchangeState getNwkExchangeState() {
        return nwkExchangeState;
    }

    public void setNwkExchangeState(AccessPointNetworkKeyExchangeState nwkExchangeState) {
        this.nwkExchangeState = nwkExchangeState;
    }
    public boolean supportsCarrierSense(){
        // Compares the coprocessor application version numerically against 0x20A00; equal or
        // higher values return true.
        if (this.versionInformation.getCoprocessorApplicationVersion() >= 0x20A00 )
            return true;
        else
            return false;
    }

    // Multi-RF
    private String identifyString = "";
    private String masterId = "";
    private String[] routerIds = new String[0];
    private LanRouterState lanRouterState = LanRouterState.PRIMARY;
    private long routingSecurityCounter = 0x0L;

    public String getIdentifyString() {
        return identifyString;
    }

    public void setIdentifyString(String identifyString) {
        this.identifyString = identifyString;
    }

    public String getMasterId() {
        return this.masterId;
    }

    public boolean hasMaster() {
        // True only for a non-null, non-empty master ID that differs from this access point's own
        // ID. With ID "A", a master of "A" or "" gives false, and "B" gives true.
        return this.masterId != null && !this.masterId.isEmpty() && !this.masterId.equals(this.id);
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String[] getRouterIds() {
        return routerIds;
    }

    public void setRouterIds(String[] routerIds) {
        // Keeps the given array reference as is; the default is an empty array, not null.
        this.routerIds = routerIds;
    }

    public LanRouterState getLanRouterState() {
        return lanRouterState;
    }

    public void setLanRouterState(LanRouterState lanRouterState) {
        this.lanRouterState = lanRouterState;
    }

    public long getNextRoutingSecurityCounter() {
        // Post-increment: after setRoutingSecurityCounter(5), successive calls return 5, 6, 7.
        return this.routingSecurityCounter++;
    }

    public void setRoutingSecurityCounter(long routingSecurityCounter) {
        this.routingSecurityCounter = routingSecurityCounter;
    }
}
