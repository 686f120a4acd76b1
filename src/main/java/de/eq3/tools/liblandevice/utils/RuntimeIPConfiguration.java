/*
 * Holds the five addresses a device is currently using, read from the first 20 bytes of a block in
 * the order address, gateway, netmask, primary DNS and secondary DNS, four bytes each. Unlike
 * IPConfiguration, it has no flags or DNS name and no way to turn its values back into bytes;
 * toString only formats them.
 */
package de.eq3.tools.liblandevice.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class RuntimeIPConfiguration {
	
	private InetAddress ipAddress;
	private InetAddress netmask;
	private InetAddress defaultGateway;	
	private InetAddress primaryDNS;
	private InetAddress secondaryDNS;
	
	/**
	 * Leaves every address null, so toString prints "null" for each.
	 */
	public RuntimeIPConfiguration() {
		// default constructor
	}
	
	/**
	 * Constructor. Automatically fills all available fields by parsing the 
	 * informations in a given byte[] with configuration data.
	 * 
	 * @param configurationData to parse for filling the object
	 * @throws UnknownHostException
	 * @throws IndexOutOfBoundsException
	 */
	public RuntimeIPConfiguration(byte[] configurationData) throws UnknownHostException, IndexOutOfBoundsException {
		// Only the first 20 bytes are read; any further bytes are ignored.
		ipAddress = InetAddress.getByAddress(ByteArrayUtils.readBytes(configurationData, 0, 4));
		defaultGateway = InetAddress.getByAddress(ByteArrayUtils.readBytes(configurationData, 4, 4));
		// In the data the gateway comes before the netmask, at offsets 4 and 8, although the
		// fields are declared the other way round.
		netmask = InetAddress.getByAddress(ByteArrayUtils.readBytes(configurationData, 8, 4));
		primaryDNS = InetAddress.getByAddress(ByteArrayUtils.readBytes(configurationData, 12, 4));
		secondaryDNS = InetAddress.getByAddress(ByteArrayUtils.readBytes(configurationData, 16, 4));	
	}
	
	public InetAddress getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}

	public InetAddress getNetmask() {
		return netmask;
	}

	public void setNetmask(InetAddress netmask) {
		this.netmask = netmask;
	}

	public InetAddress getDefaultGateway() {
		return defaultGateway;
	}

	public void setDefaultGateway(InetAddress defaultGateway) {
		this.defaultGateway = defaultGateway;
	}

	public InetAddress getPrimaryDNS() {
		return primaryDNS;
	}

	public void setPrimaryDNS(InetAddress primaryDNS) {
		this.primaryDNS = primaryDNS;
	}
	
	public InetAddress getSecondaryDNS() {
		return secondaryDNS;
	}

	public void setSecondaryDNS(InetAddress secondaryDNS) {
		this.secondaryDNS = secondaryDNS;
	}
	
	/**
	 * Unset addresses appear as "null", and set ones use InetAddress's own string form.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("---------------------------\n");
		sb.append("Runtime IP Configuration\n"); 
		sb.append("---------------------------\n");
		sb.append("IP Address:          "); sb.append(ipAddress); sb.append("\n");
		sb.append("Netmask:             "); sb.append(netmask); sb.append("\n");
		sb.append("Default Gateway:     "); sb.append(defaultGateway); sb.append("\n");
		sb.append("Primary DNS:         "); sb.append(primaryDNS); sb.append("\n");
		sb.append("Secondary DNS:       "); sb.append(secondaryDNS); sb.append("\n");
		sb.append("---------------------------\n");
		
		return sb.toString();
	}
}
