/*
 * Reads network details from the system on each call and turns every failure into a fixed string
 * instead of an exception: "Not connected" for the connection type and an empty string for
 * addresses.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Connection type, MAC and IP addresses for the system info screen.
 */
public final class NetworkInfoHelper {

    private NetworkInfoHelper() {
    }

    public static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A null ConnectivityManager, no active network, or a network that is present but not
        // connected all give "Not connected"; otherwise the type name, such as WIFI, is returned.
        if (info == null || !info.isConnected()) {
            return "Not connected";
        }
        return info.getTypeName();
    }

    public static String getMacAddress(String interfaceName) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                // Formatting a Byte with %02X treats it as unsigned, so bytes 10 and -1 print as
                // 0A: and FF:; the trailing colon is removed afterwards.
                for (byte b : mac) buf.append(String.format("%02X:", b));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public static String getIpAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    // The first non-loopback address of the requested family wins, in the order
                    // the interfaces are listed. An IPv6 zone suffix is cut and the rest
                    // uppercased, so fe80::1%wlan0 becomes FE80::1.
                    if (addr.isLoopbackAddress()) continue;
                    String host = addr.getHostAddress();
                    boolean isIPv4 = addr instanceof Inet4Address;
                    if (useIPv4 && isIPv4) return host;
                    if (!useIPv4 && !isIPv4) {
                        int zone = host.indexOf('%');
                        return zone < 0 ? host.toUpperCase() : host.substring(0, zone).toUpperCase();
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
