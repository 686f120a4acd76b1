package de.eq3.cbcs.lib.lanrouting.util;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import de.eq3.tools.liblandevice.NetworkInfo;

/**
 * Provides utility methods to work with the networks of the device.
 *
 */
public class NetworkIPAddresses {
	
	/**
	 * Iterate through the known Ipv4 network interfaces and return a list of network info objects containing the name and IPv4 address of each interface.
	 * 
	 * @param verbose if true, progress is printed to the console
	 * @return list of NetworkInfo data, or null if the interfaces could not be read
	 */
	public static List<NetworkInfo> getNetworkInformation(boolean verbose) {
		try {
			List<NetworkInfo> networkInfo = new ArrayList<NetworkInfo>();
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();

			if(verbose) {
				// Collections.list drains the enumeration, so counting it uses it up and it has to
				// be fetched again before the loop.
				int noOfInterfaces = Collections.list(ifaces).size();
				System.out.println("Network: found " + noOfInterfaces + " network interfaces");
				// reload for further iterating
				ifaces = NetworkInterface.getNetworkInterfaces();
			}
			
			while (ifaces.hasMoreElements()) {
				// eval each network interface to see if it is up and not loopback
				NetworkInterface ni = ifaces.nextElement();
				
				if(verbose) {
					System.out.println("Network: checking " + ni.getName());
				}
				
				// isUp and isLoopback can throw SocketException, which ends the whole scan and
				// returns null, not a partial list.
				if (ni.isUp() && !ni.isLoopback()) {
					
					if(verbose) {
						System.out.println("Network: " + ni.getName() + " is up and not loopback");
					}
					
					// One NetworkInfo is created per interface and is only added once an IPv4
					// address has been found.
					NetworkInfo netInfo = new NetworkInfo();

					// if the interface is up check the contained addresses for IPv4 addresses
					Enumeration<InetAddress> addrs = ni.getInetAddresses();
					boolean hasIpV4 = false;

					if(addrs.hasMoreElements()) {
						if(verbose) {
							int noOfAddresses = Collections.list(addrs).size();
							System.out.println("Network: has " + noOfAddresses + " addresses");
							// reload for further iterating
							addrs = ni.getInetAddresses();
						}
						
						while (addrs.hasMoreElements()) {
							InetAddress ia = addrs.nextElement();

							if (ia instanceof Inet6Address) {
								// only IPv4 addresses are collected
								if(verbose) {
									System.out.println("Network: " + ia.getHostAddress() + " is IPv6 address, skipped");
								}
							} else {
								hasIpV4 = true;
								netInfo.setIP(ia.getHostAddress());
								netInfo.setNetworkInterfaceName(ni.getName());
								
								// store for outer method
								networkInfo.add(netInfo);

								if(verbose) {
									System.out.println("Network: added " + netInfo.getNetworkInterfaceName() + " to return result");
								}
								
								// Only the first non-IPv6 address of an interface is reported; any
								// further IPv4 addresses are ignored.
								break;
							}
						}

						if (hasIpV4) {
							List<InterfaceAddress> ifaddresses = ni.getInterfaceAddresses();
							Iterator<InterfaceAddress> iterator = ifaddresses.iterator();

							while (iterator.hasNext()) {
								InterfaceAddress interfaceAddress = iterator.next();

								// This covers every address of the interface, IPv6 ones included,
								// e.g. 24 for 255.255.255.0.
								int bitsSet = interfaceAddress.getNetworkPrefixLength();

								// build a readable subnet mask from the prefix length
								if (bitsSet >= 0) {
									int tmp = bitsSet;
									String subnetMaskReadable = "";

									for (int i = 0; i < 4; i++) {
										if (tmp >= 8) {
											subnetMaskReadable += ""+255;
										} else {
											if (tmp > 0) {
												// A partial octet keeps its top tmp bits, e.g.
												// prefix 20 gives tmp 4 in the third octet, 256 - 16
												// = 240, so 255.255.240.0.
												subnetMaskReadable += 256 - (int) Math.pow(2, 8-tmp);
											} else {
												subnetMaskReadable += 0;
											}
										}

										if (i < 3) {
											subnetMaskReadable += ".";
										}

										tmp -= 8;
									}
								}
							}
						}
					}
				}
			}

			return networkInfo;
		} catch (SocketException e) {
			e.printStackTrace();
		}

		// A SocketException yields null rather than an empty list, so callers must check for null.
		return null;
	}
}
