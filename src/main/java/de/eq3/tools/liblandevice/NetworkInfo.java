/*
 * Holds one interface name and its IPv4 address as text, filled by NetworkIPAddresses and matched
 * by name in LanDeviceUtils.
 */
package de.eq3.tools.liblandevice;

public class NetworkInfo {

    String networkInterfaceName;
    String IP;

    public String getNetworkInterfaceName() {
        return networkInterfaceName;
    }

    public void setNetworkInterfaceName(String networkInterfaceName) {
        this.networkInterfaceName = networkInterfaceName;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String IP) {
        this.IP = IP;
    }
}
