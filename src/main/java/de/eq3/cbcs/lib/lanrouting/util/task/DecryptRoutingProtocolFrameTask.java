package de.eq3.cbcs.lib.lanrouting.util.task;

import de.eq3.cbcs.lib.lanrouting.protocol.RoutingHeader;
import de.eq3.cbcs.server.core.devicemanagement.ShareableHMIPAccessPoint;

/**
 * This task triggers the routing task handling unit to decrypt a frame of the LAN routing protocol.
 * 
 */
public class DecryptRoutingProtocolFrameTask extends RoutingTask {

	private final RoutingHeader routingHeader;
	private final byte[] routingPayload;
	private final ShareableHMIPAccessPoint accessPoint;
	private final ShareableHMIPAccessPoint masterAccessPoint;
	private final String host;
	private final int port;
	
	/**
	 * Construct an instance with the frames header to figure out the exact frame type. 
	 * The payload is expected to be encrypted.
	 * 
	 * @param routingHeader the header of the frame 
	 * @param routingPayload the encrypted payload of the frame
	 * @param accessPoint the access point feeding the frame in the routing protocol
	 * @param masterAccessPoint the master access point of the access point
	 * @param host the host the frame came from
	 * @param port the port the frame came from
	 */
	public DecryptRoutingProtocolFrameTask(RoutingHeader routingHeader, byte[] routingPayload, 
			ShareableHMIPAccessPoint accessPoint, 
			ShareableHMIPAccessPoint masterAccessPoint, String host, int port) {
		// The type is always DECRYPT_ROUTING_PROTOCOL_FRAME, so the handling unit knows which
		// getters carry data.
		super(RoutingTaskType.DECRYPT_ROUTING_PROTOCOL_FRAME);

		this.routingHeader = routingHeader;
		// The payload is still encrypted and kept by reference, so later changes to the caller's
		// buffer show up here.
		this.routingPayload = routingPayload;
		this.accessPoint = accessPoint;
		this.masterAccessPoint = masterAccessPoint;
		// Host and port record where this frame came from. They are held separately from any
		// stored metadata of the access point.
		this.host = host;
		this.port = port;
	}
	
	public RoutingHeader getRoutingHeader() {
		return routingHeader;
	}
	
	public byte[] getRoutingPayload() {
		return routingPayload;
	}
	
	public ShareableHMIPAccessPoint getAccessPoint() {
		return accessPoint;
	}

	public ShareableHMIPAccessPoint getMasterAccessPoint() {
		return masterAccessPoint;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
	
}
