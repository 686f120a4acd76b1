package de.eq3.cbcs.lib.lanrouting.util;

import io.vertx.core.shareddata.Shareable;

/**
 * This object defines meta data for a HMIP Access Point in the context of the LAN routing protocol.
 * The meta data holds information on the master access point. If the access point has its own routing key,
 * it is its own master access point. Otherwise this meta data will hold the corresponding data for its master
 * access point.
 *
 */
public class RoutingMetaData implements Shareable {

	/**
	 * -1 means no sequence number has been seen yet.
	 */
	public static final long UNKNOWN_SEQUENCE_NUMBER = -1;

	/**
	 * 600000 ms is 10 minutes.
	 */
	private static final long ACTIVE_TIMEOUT = 600000;

	// the id of the access point this meta data belongs to.
	private final String accessPointId;

	// the access point id of the master access point of this access point.
	private final String masterAccessPointId;

	// address of the master access point.
	private final byte[] masterAddress;

	// latest known sequence number of the access point.
	private long sequenceNumber = UNKNOWN_SEQUENCE_NUMBER;

	// lastly known access point host and port.
	private String host;

	private int port;

	// timestamp of last time this meta data was seen due to communication.
	private long lastSeen;

	/**
	 * lastSeen is not set here and stays 0, so isActive is false for any current clock until
	 * setLastSeen is called.
	 */
	public RoutingMetaData(String accessPointId, String masterAccessPointId, byte[] masterAddress, String host, int port) {
		this.accessPointId = accessPointId;
		this.masterAccessPointId = masterAccessPointId;
		// The array is kept by reference, not copied.
		this.masterAddress = masterAddress;
		this.host = host;
		this.port = port;
	}

	public String getAccessPointId() {
		return accessPointId;
	}

	public String getMasterAccessPointId() {
		return masterAccessPointId;
	}

	public byte[] getMasterAddress() {
		return masterAddress;
	}

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public long getLastSeen() {
		return lastSeen;
	}

	public void setLastSeen(long lastSeen) {
		this.lastSeen = lastSeen;
	}

	/**
	 * This method evaluates the lastSeen attribute to determine if this meta data is still active or was beyond the timeout. 
	 * 
	 * @param compareTimeMillis the timestamp to compare the lastSeen attribute with. This is mostly the current time based on the clock of the compare user. 
	 * 
	 * @return true if the meta data was last seen within the timeout defined by {@link RoutingMetaData#ACTIVE_TIMEOUT}
	 */
	public boolean isActive(long compareTimeMillis) {
		// Strictly greater, so with lastSeen 1000 the data is active up to 600999 and timed out
		// from 601000 on.
		if(lastSeen + ACTIVE_TIMEOUT > compareTimeMillis) {
			// still active
			return true;
		} else {
			// timed out
			return false;
		}
	}
}
