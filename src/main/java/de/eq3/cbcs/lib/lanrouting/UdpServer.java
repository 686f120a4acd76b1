/*
 * Receives and sends LAN-routing UDP frames through Vert.x datagram sockets, one per local network
 * address. startReceiveAll asks bindSocketForMulticast to bind each network found. Each bind
 * completes asynchronously; on success the socket is stored in the shared sockets map keyed by
 * that network's IP, its datagrams go to every registered listener, and it joins the multicast
 * group. send writes a frame through every stored socket, and stopReceiveAll closes and forgets
 * them all.
 */
package de.eq3.cbcs.lib.lanrouting;

import de.eq3.cbcs.lib.lanrouting.util.IUdpFrameReceivedListener;
import de.eq3.cbcs.lib.lanrouting.util.NetworkIPAddresses;
import de.eq3.tools.liblandevice.NetworkInfo;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ByteArrayUtils;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.datagram.DatagramSocket;
import io.vertx.core.datagram.DatagramSocketOptions;
import io.vertx.core.net.SocketAddress;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UdpServer {
	/**
	 * Both values are read from service properties per instance, falling back to the shown
	 * defaults; PORT is used for every bind.
	 */
	public final String MULTICAST_ADDRESS = ServiceProperties.get("LanRouting.Multicast.Address", "224.0.0.2");
	public final int PORT = ServiceProperties.getInt("LanRouting.Port", 43438);

	private final Map<String, DatagramSocket> sockets = new LinkedHashMap<>();
	private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(UdpServer.class);
	/**
	 * Becomes true only once a listen callback succeeds, not when binding starts, and is reset by
	 * stopReceiveAll.
	 */
	private boolean isReceiveAllActive = false;
	private final Vertx vertx;

	/**
	 * Each received datagram is passed to every listener with the sender's host and port and the
	 * packet's bytes.
	 */
	private final List<IUdpFrameReceivedListener> listeners = new ArrayList<>();

	public UdpServer(Vertx vertx) throws IOException {
		this.vertx = vertx;
	}

	/**
	 * Does nothing while a socket is already active; an exception while listing networks stops the
	 * loop and is only logged.
	 */
	public void startReceiveAll() {
		if (!isReceiveAllActive) {

			try {
				List<NetworkInfo> networkInfo = NetworkIPAddresses.getNetworkInformation(false);

				for (NetworkInfo netInfo : networkInfo) {
					// With replaceHost true every socket binds the wildcard address, and the
					// interface is chosen only when joining the multicast group.
					bindSocketForMulticast(netInfo, true);
				}
			} catch (Exception e) {
				logger.warn("SYSTEM: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Returns before the bind finishes; the success and failure paths run later in Vert.x
	 * callbacks, so sockets and isReceiveAllActive change after this method has returned.
	 */
	public void bindSocketForMulticast(NetworkInfo netInfo, boolean replaceHost)
	{
		
		DatagramSocketOptions datagramSocketOptions = new DatagramSocketOptions();
		// Reuse-address is needed so that several sockets can bind the same PORT, as happens when
		// each interface binds 0.0.0.0.
		datagramSocketOptions.setReuseAddress(true);
		
		final String host = replaceHost ? "0.0.0.0" : netInfo.getIP();
		logger.info("UDP Routing configuration: trying to bind port {} on {} {} -> {}", PORT,
				netInfo.getNetworkInterfaceName(), host, netInfo.getIP());
		try {
			DatagramSocket socket = vertx.createDatagramSocket(datagramSocketOptions);

			socket.listen(PORT, host, asyncListenResult -> {
				if (asyncListenResult.succeeded()) {
					logger.info("UDP Routing established on network interface " + netInfo.getNetworkInterfaceName()
							+ " : " + host + " (" + netInfo.getIP() + ")");
					sockets.put(netInfo.getIP(), socket);
					isReceiveAllActive = true;

					socket.handler(packet -> {
						byte[] data = packet.data().getBytes();
						SocketAddress sender = packet.sender();

						// The listener list is read on every packet, so listeners added after
						// binding still receive later frames.
						for (IUdpFrameReceivedListener listener : listeners) {
							listener.onFrameReceived(sender.host(), sender.port(), data);
						}
					});

					try {
						// A socket bound to the wildcard needs the interface name to join on the
						// right network; a socket bound to a specific IP uses the plain
						// two-argument join.
						if (replaceHost) {
							// A null source joins the group for any sender.
							final String source = null;
							socket.listenMulticastGroup(MULTICAST_ADDRESS, netInfo.getNetworkInterfaceName(),
									source, multicastResult -> {
										if (multicastResult.succeeded()) {
											logger.info("UDP Routing multi cast established on network interface {} : {}",
													netInfo.getNetworkInterfaceName(), netInfo.getIP());
										} else {
											logger.info("UDP Routing multi cast could not be established on network interface {} : {}",
													netInfo.getNetworkInterfaceName(), host);
										}
									});
						} else {
							socket.listenMulticastGroup(MULTICAST_ADDRESS, multicastResult -> {
								if (multicastResult.succeeded()) {
									logger.info("UDP Routing multi cast established on network interface {} : {}",
											netInfo.getNetworkInterfaceName(), netInfo.getIP());
								} else {
									logger.info("UDP Routing multi cast could not be established on network interface {} : {}",
											netInfo.getNetworkInterfaceName(), host);
								}
							});
						}
					} catch (Exception multicastException) {
						logger.warn(
								"CAUTION - UDP Multicast Routing could not be established for {} on {} {} -> {} Exception: {}",
								PORT, netInfo.getNetworkInterfaceName(), host, netInfo.getIP(),
								multicastException.getMessage());
					}
				} else {
					logger.info("UDP Routing could not be established on network interface "
							+ netInfo.getNetworkInterfaceName() + " : " + netInfo.getIP());
					// A socket that could not listen is closed here and is never added to sockets.
					socket.close();
				}
			});
		} catch (Exception e) {
			logger.warn("CAUTION - UDP Routing could not be established for {} on {} {} -> {} Exception: {}", PORT,
					netInfo.getNetworkInterfaceName(), host, netInfo.getIP(), e.getMessage());
		}
	}

	/**
	 * Afterwards send has no socket and sends nothing until a new bind succeeds.
	 */
	public void stopReceiveAll() {

		for (DatagramSocket socket : sockets.values()) {
			socket.close();
		}
		sockets.clear();

		isReceiveAllActive = false;
	}

	public void addUdpFrameReceivedListener(IUdpFrameReceivedListener listener) {
		listeners.add(listener);
	}

	/**
	 * The same frame goes out once through every stored socket, so a host reachable from several
	 * interfaces may receive it more than once; failures are only logged at debug level.
	 */
	public void send(byte[] routerFrame, final int port, final String host) {

		Buffer packet = Buffer.buffer(routerFrame);

		for (DatagramSocket socket : sockets.values()) {
			socket.send(packet, port, host, new Handler<AsyncResult<DatagramSocket>>() {

				@Override
				public void handle(AsyncResult<DatagramSocket> event) {
					if (!event.succeeded()) {
						logger.debug("SYSTEM: Router {} Could not send frame {}", host, ByteArrayUtils.getHexString(routerFrame));
					}
				}
			});
		}
	}
}
