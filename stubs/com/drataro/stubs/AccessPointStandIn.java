package com.drataro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a device's Wi-Fi access point (the printer's Wi-Fi Direct network), as the phone sees it
 * through Robolectric's WifiManager: once started, its network is in the phone's scan results under its
 * SSID. A phone that enables its network and reconnects joins that SSID; Robolectric's own
 * ShadowWifiManager does that part (reconnect connects to the last enabled network), so no shadow is added.
 */
public class AccessPointStandIn {

    public volatile String ssid;

    public AccessPointStandIn(String ssid) {
        this.ssid = ssid;
    }

    /** Puts its network into the scan results, beside any already there. */
    public void start() {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        List<ScanResult> results = new ArrayList<>();
        if (wifi.getScanResults() != null) {
            results.addAll(wifi.getScanResults());
        }
        results.add(ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[ESS]", -40, 2437));
        shadowOf(wifi).setScanResults(results);
    }
}
