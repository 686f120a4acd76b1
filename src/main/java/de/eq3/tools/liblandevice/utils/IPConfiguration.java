/*
 * Holds a device's IP settings and converts them to and from the device's byte layout. The byte[]
 * constructor reads five four-byte addresses at offsets 0, 4, 8, 12 and 16: address, gateway,
 * netmask, primary DNS and secondary DNS. It then reads flag bytes at 20 and 21, a length at 22,
 * and the DNS name from 23. getBytes writes the addresses in the same order and the two flag
 * bytes, then the name with a zero terminator, but no length byte. The default constructor leaves
 * all addresses and the name null.
 */
package de.eq3.tools.liblandevice.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class IPConfiguration {
	
	private InetAddress ipAddress;
	private InetAddress netmask;
	private InetAddress defaultGateway;	
	private InetAddress primaryDNS;
	private InetAddress secondaryDNS;
	
	private boolean dhcpEnabled;
	private boolean autoIpEnabled;
	private boolean cryptEnabled;
	private boolean defaultCrypt;
	
	private int maxAllowedDNSNameLength;
	private String dnsName;
	
	public IPConfiguration() {
		dhcpEnabled = false;
		autoIpEnabled = false;
		cryptEnabled = false;
		defaultCrypt = false;
		maxAllowedDNSNameLength = 0;
	}
	
	/**
	 * Constructor. Automatically fills all available fields by parsing the 
	 * informations in a given byte[] with configuration data.
	 * 
	 * @param configurationData to parse for filling the object
	 * @throws UnknownHostException
	 * @throws IndexOutOfBoundsException
	 */
	public IPConfiguration(byte[] configurationData) throws UnknownHostException, IndexOutOfBoundsException {
		ipAddress = InetAddress.getByAddress(ByteArrayUtils.readBytes(configurationData, 0, 4));
		defaultGateway = InetAddress.getByAddress(ByteArrayUtils.readBytes(configurationData, 4, 4));
		netmask = InetAddress.getByAddress(ByteArrayUtils.readBytes(configurationData, 8, 4));
		primaryDNS = InetAddress.getByAddress(ByteArrayUtils.readBytes(configurationData, 12, 4));
		secondaryDNS = InetAddress.getByAddress(ByteArrayUtils.readBytes(configurationData, 16, 4));	
		// Bit 0 is DHCP and bit 1 is AutoIP; 0x03 sets both.
		byte ipflags = configurationData[20];
		dhcpEnabled = (ipflags & 0x01) != 0;
		autoIpEnabled = (ipflags & 0x02) != 0;
		byte cryptflags = configurationData[21];
		cryptEnabled = (cryptflags & 0x01) != 0;
		// Inverted test: a crypt byte of 0x01 gives cryptEnabled true and defaultCrypt true, while
		// 0x03 gives defaultCrypt false.
		defaultCrypt = (cryptflags & 0x02) == 0;
		maxAllowedDNSNameLength = configurationData[22];
		dnsName = ByteArrayUtils.readString(configurationData, 23);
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

	public boolean isDhcpEnabled() {
		return dhcpEnabled;
	}

	public void setDhcpEnabled(boolean dhcpEnabled) {
		this.dhcpEnabled = dhcpEnabled;
	}

	public boolean isAutoIpEnabled() {
		return autoIpEnabled;
	}

	public void setAutoIpEnabled(boolean autoIpEnabled) {
		this.autoIpEnabled = autoIpEnabled;
	}

	public boolean isCryptEnabled() {
		return cryptEnabled;
	}

	public void setCryptEnabled(boolean cryptEnabled) {
		this.cryptEnabled = cryptEnabled;
	}

	public boolean isDefaultCrypt() {
		return defaultCrypt;
	}

	public void setDefaultCrypt(boolean defaultCrypt) {
		this.defaultCrypt = defaultCrypt;
	}
	
	public int getMaxAllowedDNSNameLength() {
		return maxAllowedDNSNameLength;
	}

	public void setMaxAllowedDNSNameLength(int maxAllowedDNSNameLength) {
		this.maxAllowedDNSNameLength = maxAllowedDNSNameLength;
	}

	public String getDnsName() {
		return dnsName;
	}

	public void setDnsName(String dnsName) {
		this.dnsName = dnsName;
	}
	
	/**
	 * Every address and dnsName must be set first, or this throws NullPointerException. With
	 * four-byte addresses, the 64-byte buffer holds 22 fixed bytes plus the name and its
	 * terminator, so a name over 41 bytes raises BufferOverflowException.
	 */
	public byte[] getBytes() {
		ByteBuffer byteBuffer = ByteBuffer.allocate(64);		
		
		// Each address adds its getAddress length, 4 for IPv4 and 16 for IPv6, so the offsets
		// match the parsed layout only for IPv4.
		byteBuffer.put(ipAddress.getAddress());
		byteBuffer.put(defaultGateway.getAddress());
		byteBuffer.put(netmask.getAddress());
		byteBuffer.put(primaryDNS.getAddress());
		byteBuffer.put(secondaryDNS.getAddress());
		
		byte ipflag = 0x00;
		
		// The two bits are distinct, so the additions act as OR; both flags give 0x03.
		if (dhcpEnabled) {
			ipflag += 0x01;
		} 
		
		if (autoIpEnabled) {
			ipflag += 0x02;
		}
		
		byteBuffer.put(ipflag);
		
		// Only bit 0 is written, so defaultCrypt does not appear in the output.
		if (cryptEnabled) {
			byteBuffer.put((byte) 0x01);
		} else {
			byteBuffer.put((byte) 0x00);
		}
		
		// With no length byte written, the name starts at offset 22 here, one byte earlier than
		// the constructor reads it; it uses the platform default charset.
		byteBuffer.put(dnsName.getBytes());
		byteBuffer.put((byte) 0x00);
		
		// position() now equals the number of bytes written, so rewinding and reading that many
		// copies only the used part; for example, the name "abc" gives 22 + 3 + 1 = 26 bytes.
		int position = byteBuffer.position();			
		byteBuffer.position(0);
		
		byte[] result = new byte[position];
		
		byteBuffer.get(result);
		
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("IP Configuration\n"); 
		sb.append("---------------------------\n");
		sb.append("IP Address:          "); sb.append(ipAddress); sb.append("\n");
		sb.append("Netmask:             "); sb.append(netmask); sb.append("\n");
		sb.append("Default Gateway:     "); sb.append(defaultGateway); sb.append("\n");
		sb.append("Primary DNS:         "); sb.append(primaryDNS); sb.append("\n");
		sb.append("Secondary DNS:       "); sb.append(secondaryDNS); sb.append("\n");
		sb.append("Uses DHCP:           "); sb.append(dhcpEnabled); sb.append("\n");
		sb.append("Uses AutoIP:         "); sb.append(autoIpEnabled); sb.append("\n");
		sb.append("Uses Encryption:     "); sb.append(cryptEnabled); sb.append("\n");		
		sb.append("Default Encryption:  "); sb.append(defaultCrypt); sb.append("\n");		
		sb.append("DNS-Name max length: "); sb.append(maxAllowedDNSNameLength); sb.append("\n");
		sb.append("DNS-Name:            "); sb.append(dnsName); sb.append("\n");
		sb.append("---------------------------\n");
		
		return sb.toString();
	}
}
