/*
 * Scans the network interfaces on each call and stops at the first one that is up and not
 * loopback. It does not check that any remote host can be reached.
 */
package com.solsario.pop;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the machine is on a network, from its network interfaces.
 */
final class ConnectivityUtils {

    /**
     * True when one network interface is up and is not the loopback.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException ex) {
            // A failure to list the interfaces counts as offline.
            return false;
        }
        return false;
    }
}
