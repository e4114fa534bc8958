/*
 * Stand-in for the maker's base-util-common jar: this machine's address.
 */
package com.renbeto.framework.utils;

import java.net.InetAddress;

public class IpUtils {
    public static String getLocalIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
