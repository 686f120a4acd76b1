package de.eq3.tools.liblandevice.utils;

/**
 * A service a LAN device offers, as its identify answer lists it: a protocol id and the port it serves it on.
 */
public class UdpServiceProtocol {

	private final int protocolId;
	private final int port;

	public UdpServiceProtocol(int protocolId, int port) {
		this.protocolId = protocolId;
		this.port = port;
	}

	public int getProtocolId() {
		return protocolId;
	}

	public int getPort() {
		return port;
	}

	@Override
	public String toString() {
		// For example, protocol 1 on port 8080 prints as "1:8080".
		return protocolId + ":" + port;
	}
}
