/*
 * Builds an "ip:port" server name; a null part prints as "null".
 */
package com.veldevel.ocp.common.util;

public class IPUtils {

    public static String serverName(String ip, Integer port) {
        return ip + ":" + port;
    }
}
