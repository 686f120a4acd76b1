package de.eq3.tools.liblandevice;

import de.eq3.tools.liblandevice.utils.ByteArrayUtils;
import de.eq3.tools.liblandevice.utils.UdpDevice;
import de.eq3.tools.liblandevice.utils.UdpOpcode;
import de.eq3.tools.liblandevice.utils.UdpRequest;
import de.eq3.tools.liblandevice.utils.UdpResponse;
import de.eq3.tools.liblandevice.utils.UdpServiceProtocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class DeviceFinder {

	/**
	 * System properties override these defaults, and the same port is used for sending and for
	 * joining the group.
	 */
	private static final String DEFAULT_ADDRESS = System.getProperty("liblandevice.multicast.address", "224.0.0.1");

	private static final String BROADCAST_ADDRESS = System.getProperty("liblandevice.broadcast.address", "255.255.255.255");
	private static final int DEFAULT_PORT = Integer.getInteger("liblandevice.port", 43439);

	/**
	 * How often should packages sent repeatedly
	 */
	private static final int RESEND_COUNT = 0;

	private final int waitTime;

	/**
	 * How long to wait between repeatedly sending packages
	 */
	private static final int RESEND_WAIT_TIME = 50;

	/**
	 * Multicast time to live
	 */
	private static final int TTL = 5;

	private final InetAddress groupAddress;

	private final InetAddress broadcastAddress;

	private final MulticastSocket socket;

	private Set<UdpDevice> devices;

	private String networkInterfaceName = "ANY";

	private int senderId;

	private byte senderCounter;

	/**
	 * Create a finder with its own socket and a random sender id
	 *
	 * @param waitTime the wait time for nodes
	 * @throws IOException
	 */
	private DeviceFinder(int waitTime) throws IOException {
		groupAddress = InetAddress.getByName(DEFAULT_ADDRESS);
		broadcastAddress = InetAddress.getByName(BROADCAST_ADDRESS);
		socket = new MulticastSocket();
		socket.setBroadcast(true);
		socket.setTimeToLive(TTL);
		devices = new HashSet<UdpDevice>();
		this.waitTime = waitTime;
		Random generator = new Random();
		// The mask keeps the id to 24 bits, so -1 becomes 0xFFFFFF (16777215). A reply must echo
		// this id to be accepted.
		senderId = generator.nextInt() & 0xFFFFFF;
		senderCounter = 0;
	}

	/**
	 * Send a hello package, to discover all eQ-3 devices on a specific
	 * network interface
	 *
	 * @param type the device identifier
	 *
	 */
	public void sendHello(String type) throws IOException {
		// The pre-increment gives every hello a fresh counter, starting at 1, and only replies
		// carrying that counter are kept.
		UdpRequest helloRequest = new UdpRequest(senderId, ++senderCounter, type + "*", "*", UdpOpcode.Identify);
		if (networkInterfaceName == "ANY") {
			send(helloRequest.getBytes(), broadcastAddress);
		} else {
			send(helloRequest.getBytes(), groupAddress);
		}
	}

	/**
	 * Listen on a specific network interface for device connection infos
	 *
	 */
	public void receive() throws IOException {
		boolean repeat = true;
		try {
			for (int iterate = 0; iterate < 4; iterate++) {
				if (repeat) {
					long startTime = System.currentTimeMillis();
					long currentTime = System.currentTimeMillis();
					while (currentTime - startTime < waitTime) {
						try {
							// With RESEND_COUNT at 0 the timeout is 50*0+800 = 800 ms, so on a
							// silent network the elapsed time is still rechecked about every 800
							// ms.
							socket.setSoTimeout(RESEND_WAIT_TIME * RESEND_COUNT + 800);
							receiveDeviceConnectioInfo();
							currentTime = System.currentTimeMillis();
						} catch (SocketTimeoutException e) {
							repeat = true;
						}
					}
					repeat = false;
				}
			}
		} finally {
			// The socket is closed once listening ends, so a finder serves a single hello and
			// receive round.
			socket.close();
		}
	}

	/**
	 * Change the active network interface for the communication
	 *
	 * @param netint the network interface
	 *
	 */
	private boolean changeInterface(NetworkInterface netint) {
		SocketAddress socketAddress = new InetSocketAddress(groupAddress, DEFAULT_PORT);
		try {
			socket.joinGroup(socketAddress, netint);
			socket.setNetworkInterface(netint);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			// The socket is closed and false is returned, and listCubes then skips this interface.
			socket.close();
			return false;
		}
	}

	/**
	 * Retrieve some connection information from the device that responds to the
	 * hello package
	 * @throws IOException
	 *
	 */
	private void receiveDeviceConnectioInfo() throws IOException {
		try {
			// Datagrams longer than 256 bytes are cut to fit the buffer.
			DatagramPacket receive = new DatagramPacket(new byte[256], 256);
			socket.receive(receive);
			UdpResponse response = new UdpResponse(receive.getData());
			// Replies whose serial or type still contain "*" are dropped, so only concrete devices
			// from this exact hello are recorded.
			if (response.getSenderId() == senderId &&
					response.getSenderCounter() == senderCounter &&
					!response.getSerialNumber().contains("*") &&
					!response.getDeviceTypeId().contains("*")) {
				UdpDevice device = new UdpDevice();
				device.setNetworkInterface(networkInterfaceName);
				device.setSerialNumber(response.getSerialNumber());
				device.setType(response.getDeviceTypeId());
				device.setProtocolVersion(response.getProtocolVersion());
				int index = 0;
				byte[] payload = response.getPayload();
				String version = ByteArrayUtils.readString(payload, index);
				device.setVersion(version);
				// This skips the version plus one separator byte, so "1.0.4" moves the index to 6.
				index += version.length() + 1;
				List<UdpServiceProtocol> serviceProtocols = new ArrayList<UdpServiceProtocol>();
				// Each service entry is 4 bytes, a 2-byte protocol id and then a 2-byte port. An
				// id of 0 ends the list.
				for (int i = index; i < payload.length; i += 4) {
					int protocolId = ByteArrayUtils.readInt(payload, i, 2);
					if (protocolId == 0) {
						break;
					}
					int protocolPort = ByteArrayUtils.readInt(payload, i + 2, 2);
					serviceProtocols.add(new UdpServiceProtocol(protocolId, protocolPort));
				}
				device.setServiceProtocols(serviceProtocols);
				device.setIdentifyAddress(receive.getAddress());
				devices.add(device);

			}
		} catch (SocketTimeoutException e) {
			// no response within the socket timeout
		}
	}

	/**
	 * Static method to search for eQ-3 devices on all available network interfaces.
	 *
	 * @param waitTime the wait time for nodes
	 *
	 * @throws IOException
	 */
	public static Set<UdpDevice> listCubes(int waitTime) throws IOException {
		return listCubes(waitTime, "", true, true);
	}

	public static Set<UdpDevice> listCubes(int waitTime, String type) throws IOException {
		return listCubes(waitTime, type, true, true);
	}

	/**
	 * Static method to search for eQ-3 devices on all available network interfaces with a filter.
	 *
	 * @param waitTime the wait time for nodes
	 * @param type  the device type filter
	 *
	 * @throws IOException
	 */
	public static Set<UdpDevice> listCubes(int waitTime, String type, boolean broadcast, boolean multicast) throws IOException {
		Set<UdpDevice> deviceList = new HashSet<UdpDevice>();
		if (broadcast) {
			DeviceFinder broadcastFinder = new DeviceFinder(waitTime);
			broadcastFinder.sendHello(type);
			broadcastFinder.receive();
			if (broadcastFinder.devices.size() > 0) {
				for (UdpDevice deviceInfo : broadcastFinder.devices) {
					deviceList.add(deviceInfo);
				}
			}
		}

		if (multicast) {
			List<NetworkInfo> networkInfo = NetworkIPAddresses.getNetworkInformation();
			for (NetworkInfo netInfo : networkInfo) {
				NetworkInterface netint = NetworkInterface.getByName(netInfo.getNetworkInterfaceName());
				DeviceFinder finder = new DeviceFinder(waitTime);
				// This is set before changeInterface and sendHello because sendHello picks its
				// destination from this name and found devices record it.
				finder.networkInterfaceName = netint.getName();
				if (!finder.changeInterface(netint)) {
					continue;
				}
				finder.sendHello(type);
				finder.receive();
				if (finder.devices.size() > 0) {
					for (UdpDevice deviceInfo : finder.devices) {
						deviceList.add(deviceInfo);
					}
				}
			}

		}

		return deviceList;
	}

	/**
	 * Send package broadcast sending or multicast sending process
	 *
	 * @param data bytes to be sent
	 * @param destination package destination
	 *
	 */
	private void send(byte[] data, InetAddress destination) {
		DatagramPacket packet = new DatagramPacket(data, data.length, destination, DEFAULT_PORT);
		send(packet);
	}

	/**
	 * Send package broadcast sending or multicast sending process
	 *
	 * @param packet the datagram packet
	 *
	 */
	private void send(DatagramPacket packet) {
		try {
			socket.send(packet);

			// With RESEND_COUNT at 0 the packet is sent once.
			for (int i = 0; i < RESEND_COUNT; i++) {
				try {
					Thread.sleep(RESEND_WAIT_TIME);
				} catch (Exception ignore) {
				}

				socket.send(packet);
			}
		} catch (Exception ex) {
			// Send errors are only printed, so the finder still listens and returns whatever
			// replies arrive.
			ex.printStackTrace();
		}
	}
}
