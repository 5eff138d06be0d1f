package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;

/**
 * Network checks of the discovery page and of Utils.updateDeviceIp.
 */
public abstract class BaseHolder2 {

    /**
     * True when the active network is the local one a Sonos system lives on: Wi-Fi, or Ethernet
     * as on a TV box (updateDeviceIp takes its address from either).
     */
    public static boolean hasWifi(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /**
     * The first IPv4 address of a network, e.g. "192.168.1.23", or null when it has none or the
     * properties are null.
     */
    public static String ipv4AddressOf(LinkProperties properties) {
        if (properties == null) {
            return null;
        }
        for (LinkAddress address : properties.getLinkAddresses()) {
            if (address.getAddress() instanceof Inet4Address) {
                return address.getAddress().getHostAddress();
            }
        }
        return null;
    }
}
