/*
 * Mutable holder for a Wi-Fi state snapshot: SSID, network id and whether Wi-Fi is enabled; the id
 * starts at -1 and the SSID at null until set.
 */
package com.velralio.mobilesdk;

class WiFiCondition {
    private int mNetworkId = -1;
    private String mSSID;
    private boolean wiFiEnabled;

    String getSSID() {
        return mSSID;
    }

    void setSSID(final String ssid) {
        this.mSSID = ssid;
    }

    int getNetworkId() {
        return mNetworkId;
    }

    void setNetworkId(final int networkId) {
        this.mNetworkId = networkId;
    }

    boolean isWiFiEnabled() {
        return wiFiEnabled;
    }

    void setWiFiEnabled(boolean wiFiEnabled) {
        this.wiFiEnabled = wiFiEnabled;
    }
}
