/*
 * Reads the device's network state through ConnectivityManager: whether a connected network is
 * there (isConnected; the screens also ask as isNetworkAvailable and isOnline), and the IPv4
 * address, default gateway and subnet mask of the connected network for the settings report and
 * the pc2pos address. The address helpers return an empty string when there is no connected
 * network or it has no IPv4 value.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;

import java.net.Inet4Address;

public class NetworkUtils {

    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    /** The device's IPv4 address on the connected network, e.g. "192.168.1.20". */
    public static String getDeviceIp(Context context) {
        LinkAddress address = getIpv4Address(context);
        return address == null ? "" : address.getAddress().getHostAddress();
    }

    /** The default route's IPv4 gateway, e.g. "192.168.1.1". */
    public static String getGateway(Context context) {
        LinkProperties properties = getConnectedLink(context);
        if (properties != null) {
            for (RouteInfo route : properties.getRoutes()) {
                if (route.isDefaultRoute() && route.getGateway() instanceof Inet4Address) {
                    return route.getGateway().getHostAddress();
                }
            }
        }
        return "";
    }

    /** The mask of the device's IPv4 prefix in dotted form; a /24 prefix gives "255.255.255.0". */
    public static String getSubnetMask(Context context) {
        LinkAddress address = getIpv4Address(context);
        if (address == null) {
            return "";
        }
        long mask = (0xFFFFFFFFL << (32 - address.getPrefixLength())) & 0xFFFFFFFFL;
        return ((mask >> 24) & 0xFF) + "." + ((mask >> 16) & 0xFF) + "." + ((mask >> 8) & 0xFF) + "." + (mask & 0xFF);
    }

    private static LinkAddress getIpv4Address(Context context) {
        LinkProperties properties = getConnectedLink(context);
        if (properties != null) {
            for (LinkAddress address : properties.getLinkAddresses()) {
                if (address.getAddress() instanceof Inet4Address && !address.getAddress().isLoopbackAddress()) {
                    return address;
                }
            }
        }
        return null;
    }

    /** The link of the first connected network, or null when none is connected. */
    private static LinkProperties getConnectedLink(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : manager.getAllNetworks()) {
            NetworkInfo info = manager.getNetworkInfo(network);
            if (info != null && info.isConnected()) {
                return manager.getLinkProperties(network);
            }
        }
        return null;
    }
}
