/*
 * Builds a list of network entries for the device from one context held by a lazily created
 * singleton. getNetworkList adds a WLAN entry when Wi-Fi is connected, finding its security by
 * matching the current SSID and BSSID against the scan results and filling gateway and mask from
 * DHCP. It then adds a WWAN entry whenever getCurrentNetworkCarrier returns non-null, with
 * addresses only while mobile data is connected. Both entries take their addresses from
 * getIPAddress, which scans every interface, so they can report the same address.
 */
package com.hp.dmapplib.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.hp.dmapplib.model.NetworkDetail;
import com.hp.dmapplib.utils.MDMException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Provide means to retrieve network info.
 */
public class NetworkManager {

    /** The Constant TAG. */
    private static final String TAG = NetworkManager.class.getSimpleName();

    /** The network manager instance. */
    private static NetworkManager instance = null;

    /** The application context. */
    private Context mContext = null;

    protected NetworkManager(final Context context) {
        mContext = context;
    }

    /**
     * Gets the instance.
     * 
     * @param context
     *            the context
     * @return the instance
     */
    public static NetworkManager getInstance(final Context context) {
        // Only the first caller's context is stored; contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new NetworkManager(context);
        }
        return instance;
    }

    /**
     * Return the WLAN and WWAN objects.
     * 
     * @return networkList - WLAN and WWAN object as ArrayList.
     * @throws MDMException
     *             the mDM exception
     */
    public ArrayList<NetworkDetail> getNetworkList() throws MDMException {
        ArrayList<NetworkDetail> networkList = new ArrayList<NetworkDetail>();

        ConnectivityManager connManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        // Check for wifi
        if (networkInfo != null && networkInfo.isConnected()) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();

            // The regex removes one leading and one trailing double quote, so "\"Home\"" becomes
            // "Home" and can be compared with the unquoted scan result SSIDs below.
            final String connectionSSID = connectionInfo.getSSID().replaceAll(
                    "^\"|\"$", "");

            final String connectionbSSID = connectionInfo.getBSSID().replaceAll(
                    "^\"|\"$", "");

            NetworkDetail wifi = new NetworkDetail();
            // The name keeps the raw getSSID value, quotes included, unlike the stripped value
            // used for matching.
            wifi.setName(connectionInfo.getSSID());
            wifi.setNetworkType("WLAN");
            wifi.setIsConnected(true);

            List<ScanResult> apList = wifiManager.getScanResults();
            // The first scan result whose stripped SSID and BSSID both match wins; if none match,
            // ssid and security are never set on the entry.
            for (final ScanResult ap : apList) {
                final String ssid = ap.SSID.replaceAll("^\"|\"$",
                        "");
                final String bssid = ap.BSSID.replaceAll("^\"|\"$",
                        "");

                if (ssid.equals(connectionSSID)
                        && bssid.equals(connectionbSSID)) {
                    wifi.setSsid(ap.SSID);

                    final String authMode = ap.SSID;
                    wifi.setSecurity(getScanResultSecurity(ap));
                    break;
                }
            }

            DhcpInfo physicalAdpater = wifiManager.getDhcpInfo();
            if (null != physicalAdpater) {

                wifi.setIpv4Address(getIPAddress(true));
                // DhcpInfo holds gateway and netmask as ints, which Formatter.formatIpAddress
                // turns into dotted-quad strings.
                wifi.setIpv4Gateway(Formatter.formatIpAddress(physicalAdpater.gateway));
                wifi.setIpv4Mask(Formatter.formatIpAddress(physicalAdpater.netmask));
                wifi.setIpv6Address(getIPAddress(false));
            }

            networkList.add(wifi);
        }

        // WWAN

        String currentCarrier = getCurrentNetworkCarrier();

        // A null carrier means a SIM is present but reports no operator name, so no WWAN entry is
        // added; an absent SIM gives "" and still adds an entry named "".
        if (null != currentCarrier) {
            NetworkDetail mobile = new NetworkDetail();
            mobile.setName(currentCarrier);
            mobile.setNetworkType("WWAN");
            mobile.setCarrier(currentCarrier);
            mobile.setCurrentCarrier(currentCarrier);

            /* Get the ip address only if the mobile internet connection is
             * enabled
             */
            if (isMobileInternetConnected()) {
                mobile.setIpv4Address(getIPAddress(true));
                mobile.setIpv6Address(getIPAddress(false));
            }

            networkList.add(mobile);
        }

        return networkList;
    }

    /**
     * Return the security mode of a scanned network
     * 
     * @param scanResult
     * @return String
     */
    String getScanResultSecurity(final ScanResult scanResult) {
        final String cap = scanResult.capabilities;
        final String[] securityModes = {
                "WEP", "PSK", "EAP"
        };
        // Walking the array backwards checks EAP first, then PSK, then WEP, so capabilities
        // containing both PSK and EAP report "EAP"; "[WPA2-PSK-CCMP][ESS]" gives "PSK" and "[ESS]"
        // gives "OPEN".
        for (int i = securityModes.length - 1; i >= 0; i--) {
            if (cap.contains(securityModes[i])) {
                return securityModes[i];
            }
        }

        return "OPEN";
    }

    /**
     * Get IP address from first non-localhost interface.
     * 
     * @param useIPv4
     *            true=return ipv4, false=return ipv6
     * @return address or empty string
     */
    String getIPAddress(final boolean useIPv4) {
        String addr = "";

        try {
            final List<NetworkInterface> interfaces = Collections.list(NetworkInterface
                    .getNetworkInterfaces());
            // Interfaces and their addresses are visited in enumeration order, and the first
            // non-loopback address of the requested family is returned, whatever interface it
            // belongs to.
            for (final NetworkInterface intf : interfaces) {
                final List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (final InetAddress inetAddress : addrs) {
                    if (!inetAddress.isLoopbackAddress()) {
                        // Upper-casing comes before the family check, so IPv6 results come back in
                        // upper-case hex.
                        addr = inetAddress.getHostAddress().toUpperCase();
                        final boolean isIPv4 = InetAddressUtils.isIPv4Address(addr);
                        if (useIPv4) {
                            if (isIPv4) {
                                return addr;
                            }
                        } else {
                            if (!isIPv4) {
                                // A link-local address such as "FE80::1%WLAN0" is cut at the
                                // percent sign to "FE80::1".
                                final int delim = addr.indexOf('%'); // drop ip6
                                                                     // scope
                                                                     // suffix
                                return delim < 0 ? addr : addr.substring(0, delim);
                            }
                        }
                    }
                }
            }
            // Reached when no address of the requested family exists; both this and any exception
            // yield an empty string.
            addr = "";
        } catch (Exception e) {
            addr = "";
        }
        return addr;
    }

    /**
     * Gets the current network carrier.
     * 
     * @return the current network carrier
     */
    String getCurrentNetworkCarrier() {
        String carrier = null;

        final TelephonyManager tel = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tel.getSimState();
        // An absent SIM is reported as "" rather than null so that getNetworkList still lists a
        // WWAN entry for it.
        if (simState == TelephonyManager.SIM_STATE_ABSENT) {
            carrier = "";
        } else {
            carrier = tel.getNetworkOperatorName();
            // An empty operator name is turned into null, which makes getNetworkList skip the WWAN
            // entry.
            if (true == TextUtils.isEmpty(carrier)) {
                carrier = null;
            }
        }

        return carrier;

    }

    /**
     * Checks if mobile internet connected.
     * 
     * @return true, if mobile internet connected
     */
    boolean isMobileInternetConnected() {
        ConnectivityManager connManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the TYPE_MOBILE network is checked, so a connected Wi-Fi link alone never makes
        // this true.
        NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }

    }
}
