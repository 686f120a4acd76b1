/*
 * Models one HmIP device as an identity and type fixed at construction, plus inclusion,
 * configuration and firmware-update state that setters change as work on the device goes on. The
 * constructor creates one empty HMIPChannel per channel counted in the description. The access
 * point is attached afterwards through setAccessPoint, and getAccessPointID derives its stored
 * value from that reference. The telegram counter, inclusion metadata, reboot-frame flag and
 * description have no Persistent getter, so they are not among the stored values.
 */
package de.eq3.cbcs.devicemanagement;

import de.eq3.cbcs.devicedescription.DeviceType;
import de.eq3.cbcs.devicedescription.HMIPDeviceDescription;
import de.eq3.cbcs.devicemanagement.persistence.Persistent;
import de.eq3.cbcs.protocol.hmip.networkmanagement.ListenerMode;

import java.util.ArrayList;

/**
 * A HomeMatic IP device: its identity, type and channels, its access point, its counters and the state of its
 * inclusion, configuration and firmware updates.
 * <p>
 * The getters marked {@link Persistent} are stored in that order (HMIPDeviceSerializer); enums as their value.
 */
public class HMIPDevice implements IDevice {

    /**
     * The SGTIN passed to the constructor serves as the device id.
     */
    private final String id;
    private final HMIPDeviceDescription deviceDescription;
    private final DeviceType deviceType;
    /**
     * Filled once in the constructor; the field is final but the list contents stay mutable
     * through getChannelList.
     */
    private final ArrayList<IChannel> channelList = new ArrayList<>();
    private final String address;
    /**
     * Firmware version, both counters and the listener mode are final and have no setters, so a
     * new value for any of them needs a new HMIPDevice.
     */
    private final int firmwareVersion;
    private final int securityCounter;
    private final byte telegramCounter;
    private final ListenerMode listenerMode;
    /**
     * Null until setAccessPoint is called, and getAccessPointID returns null while it is.
     */
    private IAccessPoint accessPoint;
    /**
     * A new device starts as INCLUSION_IN_PROGRESS rather than NOT_INCLUDED.
     */
    private InclusionState inclusionState = InclusionState.INCLUSION_IN_PROGRESS;
    private InclusionMetadata inclusionMetaData;
    private boolean deviceConfigPending = false;
    private boolean linkConfigPending = false;
    private HMIPDeviceFirmwareUpdateState updateState = HMIPDeviceFirmwareUpdateState.UP_TO_DATE;
    private HMIPDeviceFirmwareLiveUpdateState liveUpdateState = HMIPDeviceFirmwareLiveUpdateState.UP_TO_DATE;
    /**
     * Both firmware versions stay 0 until their setters store another value.
     */
    private int availableFirmwareVersion = 0;
    private int deliveringFirmwareVersion = 0;
    private byte updateID = 0;
    private int otauErrorCount = 0;
    /**
     * Milliseconds since the epoch at construction; setFirstInclusionTimestamp replaces it.
     */
    private long firstInclusionTimestamp = System.currentTimeMillis();
    private boolean rebootFramePending = false;

    /**
     * A device that is just joining: firmware version and counters 0, permanent listener until it tells otherwise.
     */
    public HMIPDevice(String sgtin, HMIPDeviceDescription deviceDescription, String address, DeviceType deviceType) {
        // Delegating keeps channel creation in the full constructor only.
        this(sgtin, deviceDescription, address, 0, 0, (byte) 0, ListenerMode.PERMANENT_LISTENER, deviceType);
    }

    public HMIPDevice(String sgtin, HMIPDeviceDescription deviceDescription, String address, int firmwareVersion,
            int securityCounter, byte telegramCounter, ListenerMode rxModes, DeviceType deviceType) {
        this.id = sgtin;
        this.deviceDescription = deviceDescription;
        this.address = address;
        this.firmwareVersion = firmwareVersion;
        this.securityCounter = securityCounter;
        this.telegramCounter = telegramCounter;
        this.listenerMode = rxModes;
        this.deviceType = deviceType;
        // A null description gives no channels instead of failing. The count comes from the
        // description argument, not from deviceType. Example: a description with 3 channels
        // creates channels 0, 1 and 2.
        int channelCount = deviceDescription != null ? deviceDescription.getChannelCount() : 0;
        for (int i = 0; i < channelCount; i++) {
            channelList.add(new HMIPChannel());
        }
    }

    @Override
    @Persistent(1)
    public String getID() {
        return id;
    }

    @Override
    @Persistent(2)
    public String getAddress() {
        return address;
    }

    @Override
    public IAccessPoint getAccessPoint() {
        return accessPoint;
    }

    @Override
    public void setAccessPoint(IAccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    /** the id of the access point of the device, null if it has none */
    @Persistent(3)
    public String getAccessPointID() {
        // Derived on each call rather than held, so it follows the latest setAccessPoint.
        return accessPoint != null ? accessPoint.getID() : null;
    }

    @Persistent(4)
    public ListenerMode getListenerMode() {
        return listenerMode;
    }

    @Persistent(5)
    public int getDeviceTypeId() {
        // Both type getters read deviceType without a null check, so deviceType must be non-null
        // whenever they are called, storing included.
        return deviceType.getDeviceTypeId();
    }

    @Persistent(6)
    public int getManufacturerCode() {
        return deviceType.getManufacturerCode();
    }

    @Persistent(7)
    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    /** the external security counter of the device */
    @Persistent(8)
    public int getSecurityCounter() {
        return securityCounter;
    }

    /** the telegram sequence number (not stored) */
    public byte getTelegramCounter() {
        return telegramCounter;
    }

    @Persistent(9)
    public InclusionState getInclusionState() {
        return inclusionState;
    }

    public void setInclusionState(InclusionState inclusionState) {
        this.inclusionState = inclusionState;
    }

    @Persistent(10)
    public boolean isDeviceConfigPending() {
        return deviceConfigPending;
    }

    public void setDeviceConfigPending(boolean deviceConfigPending) {
        this.deviceConfigPending = deviceConfigPending;
    }

    @Persistent(11)
    public boolean isLinkConfigPending() {
        return linkConfigPending;
    }

    public void setLinkConfigPending(boolean linkConfigPending) {
        this.linkConfigPending = linkConfigPending;
    }

    @Override
    public boolean isAnyConfigurationTransmissionPending() {
        // True if either flag is set; only when both are false is nothing waiting to be sent.
        return deviceConfigPending || linkConfigPending;
    }

    @Persistent(12)
    public HMIPDeviceFirmwareUpdateState getUpdateState() {
        return updateState;
    }

    public void setUpdateState(HMIPDeviceFirmwareUpdateState updateState) {
        this.updateState = updateState;
    }

    @Persistent(13)
    public int getAvailableFirmwareVersion() {
        return availableFirmwareVersion;
    }

    public void setAvailableFirmwareVersion(int availableFirmwareVersion) {
        this.availableFirmwareVersion = availableFirmwareVersion;
    }

    @Persistent(14)
    public long getFirstInclusionTimestamp() {
        return firstInclusionTimestamp;
    }

    public void setFirstInclusionTimestamp(long firstInclusionTimestamp) {
        this.firstInclusionTimestamp = firstInclusionTimestamp;
    }

    @Persistent(15)
    public byte getUpdateID() {
        return updateID;
    }

    public void setUpdateID(byte updateID) {
        this.updateID = updateID;
    }

    @Persistent(16)
    public int getDeliveringFirmwareVersion() {
        return deliveringFirmwareVersion;
    }

    public void setDeliveringFirmwareVersion(int deliveringFirmwareVersion) {
        this.deliveringFirmwareVersion = deliveringFirmwareVersion;
    }

    @Persistent(17)
    public int getOtauErrorCount() {
        return otauErrorCount;
    }

    public void setOtauErrorCount(int otauErrorCount) {
        this.otauErrorCount = otauErrorCount;
    }

    @Persistent(18)
    public HMIPDeviceFirmwareLiveUpdateState getLiveUpdateState() {
        return liveUpdateState;
    }

    public void setLiveUpdateState(HMIPDeviceFirmwareLiveUpdateState liveUpdateState) {
        this.liveUpdateState = liveUpdateState;
    }

    public InclusionMetadata getInclusionMetaData() {
        // Not Persistent, and null until set; the constructors never fill it.
        return inclusionMetaData;
    }

    public void setInclusionMetaData(InclusionMetadata inclusionMetaData) {
        this.inclusionMetaData = inclusionMetaData;
    }

    /**
     * Whether a frame sent now reaches the device: not for devices that listen only after their own transmissions or
     * in their cycle (they have to be woken, e.g. by a key press).
     */
    public boolean isReachable() {
        // A null listener mode counts as unreachable; otherwise the result is the negation of
        // isNonPermanentListener.
        return listenerMode != null && !listenerMode.isNonPermanentListener();
    }

    /** whether a reboot frame waits for the device to become reachable */
    public boolean isRebootFramePending() {
        // Not marked Persistent, so the flag is not among the stored values.
        return rebootFramePending;
    }

    public void setRebootFramePending(boolean rebootFramePending) {
        this.rebootFramePending = rebootFramePending;
    }

    @Override
    public DeviceType getDeviceType() {
        return deviceType;
    }

    public HMIPDeviceDescription getDeviceDescription() {
        return deviceDescription;
    }

    /** the channels of the device, channel i at index i */
    public ArrayList<IChannel> getChannelList() {
        // Returns the live list, not a copy; removing an entry shifts the numbers of every later
        // channel, since a channel's number is its index.
        return channelList;
    }

    @Override
    public String toString() {
        // DeviceType.toString embeds its description, so this text also shows the type name and
        // channel count.
        return "HMIPDevice [id=" + id + ", address=" + address + ", type=" + deviceType + "]";
    }
}
