package com.veldevel.ocp.common.host;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class HostUtils {

    /**
     * Address of this host, or the loopback address when the host name does not resolve.
     */
    public static String getLocalIp() {
        try {
            // The resolved address can itself be a loopback address, depending on how the host
            // name is set up.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
