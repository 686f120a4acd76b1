/*
 * Mutable record of one LAN device, filled in from discovery answers and from reads and writes to
 * the device. Reachability comes from two separate sources. The interface name decides broadcast
 * ("ANY") versus multicast (any other non-null name), while unicast is a flag set on its own.
 * Identity is the serial number alone, because equals and hashCode look only at it. Two records
 * with the same serial therefore count as the same key in hash maps and sets even when their other
 * fields differ, and records without a serial are equal to each other.
 */
package de.eq3.tools.liblandevice.utils;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * What is known of one LAN device: what DeviceFinder found and what LanDeviceUtils read from it or wrote to it.
 * A device is reached by broadcast when it was found on "ANY" interface, by multicast on the interface it was
 * found on, else at the address that answered the identify request. Two devices are equal when their serial
 * numbers are.
 */
public class UdpDevice {

	/**
	 * Compared with equals, so only this exact, case-sensitive name means broadcast.
	 */
	private static final String ANY_INTERFACE = "ANY";

	private String networkInterface;
	private String serialNumber;
	private String type;
	private int protocolVersion;
	private String version;
	private List<UdpServiceProtocol> serviceProtocols;
	private InetAddress identifyAddress;
	private RuntimeIPConfiguration runtimeIPConfiguration;
	private IPConfiguration ipConfiguration;
	private byte teststatus;
	/**
	 * Replaced as a whole by its setter, unlike configurationParameter, which is only merged into.
	 */
	private Map<String, DeviceConfigurationParameter> configurationParameterDescriptions = new HashMap<String, DeviceConfigurationParameter>();
	/**
	 * Final and only merged into, so values from earlier reads stay until a later value arrives
	 * under the same id.
	 */
	private final Map<String, Object> configurationParameter = new HashMap<String, Object>();
	private byte[] aesKey;
	private boolean aesKeyProved;
	/**
	 * Independent of networkInterface: a device can be marked reachable by unicast and also by
	 * broadcast or multicast.
	 */
	private boolean reachableByUnicast;

	public String getNetworkInterface() {
		return networkInterface;
	}

	public void setNetworkInterface(String networkInterface) {
		this.networkInterface = networkInterface;
	}

	public boolean isReachableByBroadcast() {
		// The constant comes first, so a null interface gives false rather than an exception.
		return ANY_INTERFACE.equals(networkInterface);
	}

	public boolean isReachableByMulticast() {
		// When an interface is set, exactly one of broadcast and multicast is true; when it is
		// null, neither is.
		return networkInterface != null && !isReachableByBroadcast();
	}

	public boolean isReachableByUnicast() {
		return reachableByUnicast;
	}

	public void setReachableByUnicast(boolean reachableByUnicast) {
		this.reachableByUnicast = reachableByUnicast;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public List<UdpServiceProtocol> getServiceProtocols() {
		return serviceProtocols;
	}

	public void setServiceProtocols(List<UdpServiceProtocol> serviceProtocols) {
		this.serviceProtocols = serviceProtocols;
	}

	public InetAddress getIdentifyAddress() {
		return identifyAddress;
	}

	public void setIdentifyAddress(InetAddress identifyAddress) {
		this.identifyAddress = identifyAddress;
	}

	public RuntimeIPConfiguration getRuntimeIPConfiguration() {
		return runtimeIPConfiguration;
	}

	public void setRuntimeIPConfiguration(RuntimeIPConfiguration runtimeIPConfiguration) {
		this.runtimeIPConfiguration = runtimeIPConfiguration;
	}

	public IPConfiguration getIpConfiguration() {
		return ipConfiguration;
	}

	public void setIpConfiguration(IPConfiguration ipConfiguration) {
		this.ipConfiguration = ipConfiguration;
	}

	public byte getTeststatus() {
		return teststatus;
	}

	public void setTeststatus(byte teststatus) {
		this.teststatus = teststatus;
	}

	public Map<String, DeviceConfigurationParameter> getConfigurationParameterDescriptions() {
		return configurationParameterDescriptions;
	}

	public void setConfigurationParameterDescriptions(Map<String, DeviceConfigurationParameter> configurationParameterDescriptions) {
		// Keeps the given map itself, not a copy, so later changes by the caller show up here.
		this.configurationParameterDescriptions = configurationParameterDescriptions;
	}

	/**
	 * @return the parameter values read from or written to the device, by parameter id
	 */
	public Map<String, Object> getConfigurationParameter() {
		// Returns the live map, not a copy; changes made through it change this device's values.
		return configurationParameter;
	}

	/**
	 * Take these parameter values (by parameter id) over the known ones.
	 */
	public void setConfigurationParameter(Map<String, Object> values) {
		// Values under ids already present are overwritten and the others stay. For example, known
		// {1=0} plus {1=1, 2=5} gives {1=1, 2=5}.
		configurationParameter.putAll(values);
	}

	public byte[] getAesKey() {
		return aesKey;
	}

	public void setAesKey(byte[] aesKey) {
		// Stores the array reference itself. The proved flag is kept separately and is not touched
		// here.
		this.aesKey = aesKey;
	}

	public boolean isAesKeyProved() {
		return aesKeyProved;
	}

	public void setAesKeyProved(boolean aesKeyProved) {
		this.aesKeyProved = aesKeyProved;
	}

	@Override
	public int hashCode() {
		// Matches equals: the same serial gives the same hash, and a null serial hashes to 0.
		return serialNumber == null ? 0 : serialNumber.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof UdpDevice && Objects.equals(serialNumber, ((UdpDevice) obj).serialNumber);
	}

	@Override
	public String toString() {
		// A missing type, serial or version prints as "null".
		return type + " " + serialNumber + " " + version;
	}
}
