/*
 * Formats network identifiers: the wlan0 hardware address read through NetworkInterface, and an
 * IPv4 address packed in an int.
 */
package com.pelvovik.systemserver.utils;

import com.pelvovik.utils.LogUtil;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class MacUtils {

    private static final String TAG = "MacUtils";

    /**
     * The MAC of wlan0 as "AA:BB:CC:DD:EE:FF", or "" when it cannot be read.
     */
    public static String getMacFromHardware() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only an interface named wlan0, in any case, is considered; the first match
                // decides the result.
                if (!"wlan0".equalsIgnoreCase(nif.getName())) {
                    continue;
                }
                byte[] macBytes = nif.getHardwareAddress();
                // An interface without a hardware address ends the search with "" rather than
                // trying further interfaces.
                if (macBytes == null) {
                    return "";
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : macBytes) {
                    if (sb.length() > 0) {
                        sb.append(':');
                    }
                    // %02X on a byte gives two uppercase digits for negative bytes too; for
                    // example, -1 gives FF.
                    sb.append(String.format("%02X", b));
                }
                return sb.toString();
            }
        } catch (SocketException e) {
            LogUtil.e(TAG, "getMacFromHardware: " + e);
        }
        return "";
    }

    /**
     * WifiInfo.getIpAddress() holds the first octet in the lowest byte.
     */
    public static String intIP2StringIP(int ip) {
        // For example, 0x0100A8C0 gives 192.168.0.1. The & 0xFF after each shift keeps a high
        // octet such as 192 from coming out negative.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
