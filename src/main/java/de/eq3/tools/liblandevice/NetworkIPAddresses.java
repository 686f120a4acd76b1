/*
 * Lists the host's network interfaces that are up and not loopback, pairing each interface name
 * with its first IPv4 address as text. Interfaces without an IPv4 address are left out, and null
 * is returned if enumeration fails with a SocketException.
 */
package de.eq3.tools.liblandevice;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkIPAddresses {

    // retrieve nic and first IPv4 address associated with each nic
    public static List<NetworkInfo> getNetworkInformation() {
        try {
            List<NetworkInfo> networkInfo = new ArrayList<NetworkInfo>();
            for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {
                NetworkInterface ni = ifaces.nextElement();
                if (ni.isUp() && !ni.isLoopback()) {
                    NetworkInfo netInfo = new NetworkInfo();
                    Enumeration<InetAddress> addrs = ni.getInetAddresses();
                    if (addrs.hasMoreElements()) {
                        while (addrs.hasMoreElements()) {
                            InetAddress ia = addrs.nextElement();
                            // IPv6 addresses are skipped, and the break keeps only the first IPv4
                            // address, so each interface appears at most once.
                            if (!(ia instanceof Inet6Address)) {
                                netInfo.setIP(ia.getHostAddress());
                                netInfo.setNetworkInterfaceName(ni.getName());
                                networkInfo.add(netInfo);
                                break;
                            }
                        }
                    }
                }
            }
            return networkInfo;
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
