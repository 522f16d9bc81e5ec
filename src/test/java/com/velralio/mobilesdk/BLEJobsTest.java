/*
 * Exercises the SDK's Bluetooth LE scanner, reader, authentication, service and device classes
 * against BLEPeerStandIn peers under Robolectric. phone() switches on the shadow adapter and
 * clears BLEService's static instance, so each test gets a new service. peer() starts each peer
 * and records it in peers, so stopPeers can shut them all down. Time moves through run(), which
 * sleeps in real time and idles the main looper in matching steps, so work on other threads and
 * callbacks posted to the main thread advance together. Handlers record into CopyOnWriteArrayLists
 * because they may add entries from another thread while the test reads them.
 */
package com.velralio.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.drataro.stubs.BLEPeerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Jobs 17, 18 and 19: the SDK's Bluetooth LE calls against the device's Bluetooth LE side (BLEPeerStandIn). */
@RunWith(RobolectricTestRunner.class)
public class BLEJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every peer started through peer() is stopped in stopPeers.
     */
    private final List<BLEPeerStandIn> peers = new ArrayList<>();

    /** The phone: Bluetooth LE supported and on. BLEService keeps its instance (with the adapter) in a static. */
    @Before
    public void phone() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Without this reset, getInstance would return a service built in an earlier test's
        // environment.
        Field instance = BLEService.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopPeers() throws InterruptedException {
        for (BLEPeerStandIn peer : peers) {
            peer.stop();
        }
    }

    /** Job 17: the peer is listed by name about once a second, also after a quick restart; stopScan ends it; Bluetooth off is an error. */
    @Test
    public void scannerListsPeerEverySecond() throws Exception {
        peer("MFP-17", true, true, -55);
        List<Long> times = new CopyOnWriteArrayList<>();
        List<List<BLEDevice>> lists = new CopyOnWriteArrayList<>();
        List<Object> errors = new CopyOnWriteArrayList<>();
        BLEScanner.ScanHandler handler = new BLEScanner.ScanHandler() {
            public void error(BLEScannerErrorCode errorCode) {
                errors.add(errorCode);
            }

            public void scanned(List<BLEDevice> devices) {
                times.add(SystemClock.uptimeMillis());
                lists.add(devices);
            }
        };
        BLEScanner scanner = new BLEScanner(app);
        assertTrue(scanner.startScan(handler));
        // The done condition is always false, so run covers the full 2100 ms, which leaves room
        // for callbacks at about 1000 and 2000 ms.
        run(2100, () -> false);
        assertEquals(2, times.size());
        // The two callbacks are 1000 ms apart, within 50 ms either way.
        assertEquals(1000, times.get(1) - times.get(0), 50);
        assertEquals(1, lists.get(1).size());
        assertEquals("MFP-17", lists.get(1).get(0).getName());
        assertEquals(-55, lists.get(1).get(0).getmRSSI());
        scanner.stopScan();
        // After stopScan, 1200 ms more must bring no further callback.
        run(1200, () -> false);
        assertEquals(2, times.size());
        assertTrue(scanner.startScan(handler));
        scanner.stopScan();
        assertTrue(scanner.startScan(handler));
        run(2100, () -> false);
        // Start, stop, start gives two more callbacks in 2100 ms, 4 in all, so a stop right after
        // a start does not keep the next start from running.
        assertEquals(4, times.size());
        scanner.stopScan();

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // startScan still returns true with Bluetooth off; the failure reaches the test only
        // through the handler's error.
        assertTrue(new BLEScanner(app).startScan(handler));
        assertEquals(List.of(BLEScanner.ScanHandler.BLEScannerErrorCode.INVALID_MOBILE_SETTING), errors);
    }

    /** Job 18: touch mode reads the close peer, which calls back; a peer without the tag service is unsupported. */
    @Test
    public void readerReadsTouchedPeerAndGetsItsCallBack() throws Exception {
        BLEPeerStandIn mfp = peer("MFP-18", true, true, -25);
        BLEPeerStandIn other = peer("Other-18", false, false, -70);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The phone's Wi-Fi address is set to loopback, and the local-network host in the result
        // must be this address.
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        Reader read = new Reader();
        assertTrue(new BLEReader(app).startScan(read));
        // run stops as soon as a result arrives, or after 10 s at most.
        run(10000, () -> !read.results.isEmpty());
        assertTrue(read.results.toString(), read.results.get(0) instanceof DeviceInfo);
        DeviceInfo info = (DeviceInfo) read.results.get(0);
        assertEquals(mfp.model, info.getExtendedInfo().getModelName());
        assertEquals("127.0.0.1", info.getConnectionInfo(ConnectionInfo.ConnectionType.LOCAL_NETWORK)
                .getNetwork().getHostName());
        assertEquals("HTTP/1.1 200 OK", mfp.callbackReply);
        assertEquals("0", mfp.requestEnd);

        // Swapping the signal strengths makes Other-18 the close peer; it has no tag service, so
        // the reader reports UNSUPPORTED_DEVICE.
        mfp.rssi = -70;
        other.rssi = -25;
        Reader readOther = new Reader();
        assertTrue(new BLEReader(app).startScan(readOther));
        run(5000, () -> !readOther.results.isEmpty());
        assertEquals(List.of(DeviceInfoReader.DeviceInfoReaderErrorCode.UNSUPPORTED_DEVICE), readOther.results);
    }

    /** Job 19: a scanned peer authenticates the phone's UUID; a peer with only the tag service is a setting error. */
    @Test
    public void authenticationWritesPhoneUuidToScannedPeer() throws Exception {
        BLEPeerStandIn mfp = peer("MFP-19", true, true, -60);
        // Tag-19 has the tag service but no login service, which the authentication below must
        // report as INVALID_DEVICE_SETTING.
        peer("Tag-19", true, false, -60);
        Map<String, BLEDevice> scanned = new HashMap<>();
        BLEScanner scanner = new BLEScanner(app);
        scanner.startScan(new BLEScanner.ScanHandler() {
            public void error(BLEScannerErrorCode errorCode) {
            }

            public void scanned(List<BLEDevice> devices) {
                for (BLEDevice device : devices) {
                    scanned.put(device.getName(), device);
                }
            }
        });
        // Devices are keyed by name and a later list replaces an earlier entry; the scan ends
        // early once both peers have been seen.
        run(2100, () -> scanned.size() == 2);
        scanner.stopScan();

        List<Object> results = new CopyOnWriteArrayList<>();
        DeviceAuthentication.DeviceAuthenticationHandler handler = recorder(results);
        assertTrue(new BLEDeviceAuthentication(app, scanned.get("MFP-19")).authenticate(handler));
        run(5000, () -> !results.isEmpty());
        assertEquals(List.of("complete"), results);
        // The UUID the SDK keeps in its shared preferences must be the login id the peer received.
        String phoneId = app.getSharedPreferences("com.velralio.mobilesdk.UuidPref", Context.MODE_PRIVATE)
                .getString("com.velralio.mobilesdk.device_uuid", null);
        assertNotNull(phoneId);
        assertEquals(phoneId, mfp.loginId);

        results.clear();
        assertTrue(new BLEDeviceAuthentication(app, scanned.get("Tag-19")).authenticate(handler));
        run(5000, () -> !results.isEmpty());
        assertEquals(List.of(DeviceAuthentication.DeviceAuthenticationErrorCode.INVALID_DEVICE_SETTING), results);
    }

    /** Job 17's scan: made while Bluetooth was off it scans once on; a second start is ignored; stopScan ends it,
     *  also right after a start; listeners may come and go while results arrive. */
    @Test
    public void serviceScansFromStartToStop() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The service is made while the adapter is off and scan-always-available is off; the
        // adapter is switched on only afterwards, and startScan must still register a scan.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        BLEService service = BLEService.getInstance(app);
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeScanner air = Shadow.extract(adapter.getBluetoothLeScanner());
        service.startScan();
        // The second startScan must be ignored, so one scan callback is registered, not two.
        service.startScan();
        Thread.sleep(300);
        assertEquals(1, air.getScanCallbacks().size());
        service.stopScan();
        service.startScan();
        service.stopScan();
        // The long real-time wait gives any start still pending time to register before the count
        // of zero is checked.
        Thread.sleep(6500);
        assertEquals(0, air.getScanCallbacks().size());

        BLEService.Listener listener = new BLEService.Listener() {
            public void onScan(BluetoothDevice device, int rssi, byte[] scanData) {
            }

            public void onTouch(BluetoothDevice device) {
            }
        };
        // The churn thread registers and unregisters 20000 times while the test thread keeps
        // calling onScan; the test fails if any exception escapes onScan.
        Thread churn = new Thread(() -> {
            for (int i = 0; i < 20000; i++) {
                service.register(listener);
                service.unregister(listener);
            }
        });
        churn.start();
        BluetoothDevice device = adapter.getRemoteDevice("02:42:00:00:00:15");
        while (churn.isAlive()) {
            // This loops for as long as the churn thread runs, so scans and listener changes
            // overlap for the whole time.
            service.onScan(device, -60, new byte[0]);
        }
    }

    /** A peer's link: connectGatt is true once asked; a cancelled or failed connection closes its GATT client;
     *  unregister(null) removes every listener. */
    @Test
    public void deviceClosesTheGattClientsItLeaves() throws Exception {
        BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("02:42:00:00:00:04");
        BLEDevice device = new BLEDevice(app, remote);
        List<BLEDevice.State> states = new CopyOnWriteArrayList<>();
        device.register(states::add);
        // unregister(null) removes every listener, so states must still be empty at the end.
        device.unregister(null);
        assertTrue(device.connectGatt(false));
        device.disconnectGatt();
        assertTrue(device.connectGatt(true));
        List<BluetoothGatt> gatts = shadowOf(remote).getBluetoothGatts();
        shadowOf(gatts.get(1)).getGattCallback().onConnectionStateChange(gatts.get(1), BluetoothGatt.GATT_FAILURE,
                BluetoothGatt.STATE_DISCONNECTED);
        device.disconnectGatt();
        // The first client comes from connectGatt(false) and the second from connectGatt(true);
        // after the reported failure there is a third, and all three must be closed.
        assertEquals(3, gatts.size());
        for (BluetoothGatt gatt : gatts) {
            assertTrue(shadowOf(gatt).isClosed());
        }
        // Idling the looper delivers any state callbacks that were posted, so the empty check
        // below cannot pass only because nothing was delivered yet.
        run(100, () -> false);
        assertEquals(List.of(), states);
    }

    /** Jobs 18 and 19 by touch: a second call on the same object scans again and takes the peer touched now. */
    @Test
    public void touchCallsTakeThePeerTouchedNow() throws Exception {
        BLEPeerStandIn first = peer("MFP-A", true, true, -25);
        BLEPeerStandIn second = peer("MFP-B", true, true, -70);
        // A different model for the second peer lets the reader's result show which peer it read.
        second.model = "MP C307";
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Both objects are made without a device, so each call scans and takes the peer that is
        // touched at that moment.
        BLEDeviceAuthentication auth = new BLEDeviceAuthentication(app);
        BLEReader reader = new BLEReader(app);
        List<Object> results = new CopyOnWriteArrayList<>();
        DeviceAuthentication.DeviceAuthenticationHandler handler = recorder(results);
        Reader read = new Reader();
        for (BLEPeerStandIn touched : List.of(first, second)) {
            // The touched peer gets -25 and the other -70, so the close peer changes between the
            // two rounds.
            first.rssi = touched == first ? -25 : -70;
            second.rssi = touched == second ? -25 : -70;
            results.clear();
            read.results.clear();
            assertTrue(auth.authenticate(handler));
            run(5000, () -> !results.isEmpty());
            assertEquals(List.of("complete"), results);
            assertNotNull(touched.loginId);
            assertTrue(reader.startScan(read));
            run(10000, () -> !read.results.isEmpty());
            assertEquals(touched.model, ((DeviceInfo) read.results.get(0)).getExtendedInfo().getModelName());
        }
    }

    /**
     * Starts a peer with the given services and signal strength and records it for stopPeers.
     */
    private BLEPeerStandIn peer(String name, boolean tagService, boolean loginService, int rssi) {
        BLEPeerStandIn peer = new BLEPeerStandIn(name, tagService, loginService);
        peer.rssi = rssi;
        peer.start();
        peers.add(peer);
        return peer;
    }

    /** Runs the main looper with its clock kept to real time, for at most millis or until done. */
    /** An authentication handler that adds "complete" or the error code to results. */
    private static DeviceAuthentication.DeviceAuthenticationHandler recorder(List<Object> results) {
        return new DeviceAuthentication.DeviceAuthenticationHandler() {
            public void complete() {
                results.add("complete");
            }

            public void error(DeviceAuthentication.DeviceAuthenticationErrorCode errorCode) {
                results.add(errorCode);
            }
        };
    }

    static void run(long millis, BooleanSupplier done) throws InterruptedException {
        // done is checked before each 20 ms step; run(2100, ...) makes up to 105 steps, each
        // sleeping 20 ms and then moving the looper clock 20 ms.
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /**
     * Records complete, confirm and error in the order they arrive, as a DeviceInfo, the string
     * "confirm" or the error code.
     */
    private static class Reader implements DeviceInfoReader.DeviceInfoReaderHandler {
        final List<Object> results = new CopyOnWriteArrayList<>();

        public void complete(DeviceInfo deviceInfo) {
            results.add(deviceInfo);
        }

        public void confirm(DeviceInfoReader.DeviceInfoReaderResumer resumer) {
            results.add("confirm");
        }

        public void error(DeviceInfoReader.DeviceInfoReaderErrorCode errorCode) {
            results.add(errorCode);
        }
    }
}
