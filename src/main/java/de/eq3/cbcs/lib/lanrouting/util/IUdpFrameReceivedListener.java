package de.eq3.cbcs.lib.lanrouting.util;

/**
 * Functionality to be notified about new UDP frames. 
 *
 */
public interface IUdpFrameReceivedListener {

	/**
	 * This method is called whenever a new UDP frame is received.
	 * 
	 * @param senderHostAddress
	 * @param senderPort
	 * @param udpPayload
	 */
	void onFrameReceived(String senderHostAddress, int senderPort, byte[] udpPayload);	
}
