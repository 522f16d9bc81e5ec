/*
 * Wi-Fi helpers for matching SSIDs and reading the current connection. equalsSSID compares names
 * with all double quotes removed, matching Android's quoted SSID form, and can treat Wi-Fi Direct
 * names as equal when they differ only in the two characters after "DIRECT-".
 * getCurrentConnectedWifiInfo returns the connection only when both the supplicant and the active
 * network report an established Wi-Fi link.
 */
package com.velralio.mobilesdk;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

class WiFiUtil {

    private static final String WIFI_DIRECT_PREFIX_STRING = "DIRECT-";
    // "DIRECT-" plus the two characters that follow it
    private static final int WIFI_DIRECT_PREFIX_LENGTH = 9;

    static boolean equalsSSID(final String obj1, final String obj2) {

        return equalsSSID(obj1, obj2, false);
    }

    /**
     * With isNeedEqualPrefix true only an exact match after quote removal counts; null on either
     * side is always false.
     */
    static boolean equalsSSID(final String obj1, final String obj2, final boolean isNeedEqualPrefix) {

        if (obj1 == null || obj2 == null) {
            return false;
        }

        final String ssid1 = obj1.replace("\"", "");
        final String ssid2 = obj2.replace("\"", "");

        if (ssid1.equals(ssid2)) {
            return true;
        } else {
            if (isNeedEqualPrefix) {
                return false;
            }

            if (ssid1.startsWith(WIFI_DIRECT_PREFIX_STRING)
                    && ssid2.startsWith(WIFI_DIRECT_PREFIX_STRING)
                    && ssid1.length() > WIFI_DIRECT_PREFIX_LENGTH
                    && ssid2.length() > WIFI_DIRECT_PREFIX_LENGTH) {
                // For example, "DIRECT-ab-Printer" and "DIRECT-xy-Printer": ssid2.substring(9) is
                // "-Printer", which ends ssid1, so they match; the test only checks that ssid1
                // ends with ssid2's tail, so swapping the arguments can change the result.
                return ssid1.endsWith(ssid2.substring(WIFI_DIRECT_PREFIX_LENGTH));
            } else {
                return false;
            }
        }
    }

    /**
     * Returns null unless the supplicant has finished association and the active network is Wi-Fi
     * in the CONNECTED state, so a Wi-Fi link that is up while another network is active yields
     * null.
     */
    static WifiInfo getCurrentConnectedWifiInfo(final WifiManager wifiManager,
                                                final ConnectivityManager connectivityManager) {
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getSupplicantState() != SupplicantState.COMPLETED) {
            return null;
        }

        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return null;
        } else if (activeNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            return null;
        } else if (activeNetworkInfo.getState() != NetworkInfo.State.CONNECTED) {
            return null;
        }

        return wifiInfo;

    }

}
