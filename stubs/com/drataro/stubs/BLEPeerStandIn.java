package com.drataro.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.velralio.encryptutil.EncryptNative;

import org.msgpack.MessagePack;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for a device's Bluetooth LE side (a device): a peer that the phone finds and talks to through
 * Robolectric's Bluetooth shadows.
 * - While started it advertises about every 100 ms (its local name, TX power level 0) at the signal strength
 *   in rssi, to the phone's running LE scans; an advert the phone hasn't taken yet is not sent again.
 * - When the phone connects, it serves a GATT table made from its state: Generic Access, the tag service
 *   (if tagService) and the login service (if loginService). Tag service: a characteristic with the JSON
 *   array of the data parts' UUIDs; the parts (the device info, a msgpack map encrypted by encryptutil, cut
 *   in PART_SIZE pieces); the call-back URL (write) and the end of the request (write). Login service: the
 *   login key (a key and initial vector new for each connection, encrypted by encryptutil) and the card id
 *   (write: the phone's UUID encrypted with that key and vector).
 * - A written call-back URL is decrypted and called over HTTP, as the device would, from a thread of its own;
 *   the reply's status line is kept in callbackReply. A written card id is accepted if it decrypts with the
 *   connection's key into a UUID (kept in loginId), else the write fails.
 * ShadowPeerGatt carries the writes, which Robolectric's ShadowBluetoothGatt answers without the peer.
 */
public class BLEPeerStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    static final UUID DEVICE_NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    static final UUID LOGIN_SERVICE = UUID.fromString("15E84E6B-4673-4293-A210-C150FCDEC4B0");
    static final UUID LOGIN_CARD_ID = UUID.fromString("4C2AA58C-FC7D-42DE-8EC0-B8F29E3D1172");
    static final UUID LOGIN_CARD_KEY = UUID.fromString("D0C37058-31E7-4C2A-AE93-B87BDFE4874D");
    static final UUID TAG_SERVICE = UUID.fromString("62901A77-7F59-4488-9670-379329425ED2");
    static final UUID TAG_LIST = UUID.fromString("9C949BCF-76A2-4078-B600-1A061EF0A494");
    static final UUID WRITE_URL = UUID.fromString("B4A4A230-8488-464C-BA18-B0EDDF196688");
    static final UUID END_HTTP_REQUEST = UUID.fromString("80E8F6C3-DC8B-4B4F-B5DD-9ADF874269B6");
    static final int PART_SIZE = 20;
    static final long ADVERT_INTERVAL = 100;

    public final String name;
    public final String address;
    public final boolean tagService, loginService;
    public volatile int rssi = -60;
    public volatile String model = "SP 325SFNw";
    public volatile String ip = "192.0.2.10";      // the device's address on its local network
    public volatile int port = 50080;               // where the phone is to listen for the call-back

    /** What the peer saw: the status line the phone's server answered, the end-of-request value, the login. */
    public volatile String callbackReply;
    public volatile String requestEnd;
    public volatile String loginId;

    private final Handler air = new Handler(Looper.getMainLooper());
    private volatile boolean running, advertPending;
    private BluetoothDevice device;
    private Thread advertiser;
    private byte[] key, iv;

    public BLEPeerStandIn(String name, boolean tagService, boolean loginService) {
        this.name = name;
        this.tagService = tagService;
        this.loginService = loginService;
        byte[] h = ByteBuffer.allocate(4).putInt(name.hashCode()).array();
        address = String.format("02:42:%02X:%02X:%02X:%02X", h[0], h[1], h[2], h[3]);
    }

    public void start() {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this);
        running = true;
        advertiser = new Thread(() -> {
            while (running) {
                if (!advertPending) {
                    advertPending = true;
                    air.post(this::advertise);
                }
                try {
                    Thread.sleep(ADVERT_INTERVAL);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "BLE peer " + name);
        advertiser.start();
    }

    public void stop() throws InterruptedException {
        running = false;
        if (advertiser != null) {
            advertiser.join(1000);
        }
    }

    /** One advert, heard by the phone's running scans (on the main thread, where the phone delivers them). */
    private void advertise() {
        advertPending = false;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (!running || !adapter.isEnabled()) {
            return;
        }
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer data = ByteBuffer.allocate(8 + n.length)
                .put(new byte[] {2, 0x01, 0x06, 2, 0x0A, 0}) // flags; TX power level 0
                .put((byte) (n.length + 1)).put((byte) 0x09).put(n); // complete local name
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(data.array()), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        try {
            for (ScanCallback callback : scanner.getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        } catch (ConcurrentModificationException e) {
            // the phone restarted its scan at this moment: the advert is lost, as one is on air
        }
    }

    /** The phone connects: serve the GATT table made from the state now. */
    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowPeerGatt link = Shadow.extract(gatt);
        link.peer = this;
        link.gatt = gatt;
        link.addDiscoverableService(service(GENERIC_ACCESS, readable(DEVICE_NAME, name.getBytes(StandardCharsets.UTF_8))));
        if (tagService) {
            byte[] info = EncryptNative.encrypt(deviceInfo());
            BluetoothGattService tag = service(TAG_SERVICE, writable(WRITE_URL), writable(END_HTTP_REQUEST));
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < info.length; i += PART_SIZE) {
                UUID part = UUID.randomUUID();
                tag.addCharacteristic(readable(part, Arrays.copyOfRange(info, i, Math.min(info.length, i + PART_SIZE))));
                list.append(list.length() == 0 ? "[\"" : ",\"").append(part).append('"');
            }
            tag.addCharacteristic(readable(TAG_LIST, (list + "]").getBytes(StandardCharsets.US_ASCII)));
            link.addDiscoverableService(tag);
        }
        if (loginService) {
            byte[] keyAndIv = new byte[32];
            new SecureRandom().nextBytes(keyAndIv);
            key = Arrays.copyOf(keyAndIv, 16);
            iv = Arrays.copyOfRange(keyAndIv, 16, 32);
            link.addDiscoverableService(service(LOGIN_SERVICE,
                    readable(LOGIN_CARD_KEY, EncryptNative.encrypt(keyAndIv)), writable(LOGIN_CARD_ID)));
        }
        link.notifyConnection(address);
    }

    /** The device info as a msgpack map: version, type, local network address, call-back port and model. */
    private byte[] deviceInfo() {
        Map<String, Object> local = new HashMap<>();
        try {
            local.put("ip", ByteBuffer.wrap(InetAddress.getByName(ip).getAddress()).getInt());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> ext = new HashMap<>();
        ext.put("port", new Integer[] {port});
        ext.put("mdl", model);
        Map<String, Object> map = new HashMap<>();
        map.put("ver", 4);
        map.put("type", "mfp");
        map.put("nw", new HashMap<>(Map.of("local", local)));
        map.put("ext", ext);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            new MessagePack().createPacker(out).write(map);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A write from the phone; false refuses it. */
    boolean write(UUID characteristic, byte[] value) {
        if (WRITE_URL.equals(characteristic)) {
            String url = new String(EncryptNative.decrypt(value), StandardCharsets.US_ASCII);
            new Thread(() -> callBack(url), "BLE peer call-back").start();
            return true;
        } else if (END_HTTP_REQUEST.equals(characteristic)) {
            requestEnd = new String(value, StandardCharsets.US_ASCII);
            return true;
        } else if (LOGIN_CARD_ID.equals(characteristic) && key != null) {
            try {
                String id = new String(EncryptNative.decrypt(value, key, iv), StandardCharsets.US_ASCII);
                loginId = UUID.fromString(id).toString().equals(id) ? id : null;
            } catch (RuntimeException e) {
                loginId = null;
            }
            return loginId != null;
        }
        return false;
    }

    private void callBack(String url) {
        try {
            URL u = new URL(url);
            try (Socket socket = new Socket(u.getHost(), u.getPort())) {
                socket.getOutputStream().write(("GET " + u.getFile() + " HTTP/1.1\r\nHost: " + u.getAuthority()
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                callbackReply = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                        StandardCharsets.US_ASCII)).readLine();
            }
        } catch (IOException e) {
            callbackReply = e.toString();
        }
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        return c;
    }

    private static BluetoothGattCharacteristic writable(UUID uuid) {
        return new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /**
     * Stand-in for the GATT write exchange, which Robolectric's ShadowBluetoothGatt answers with success
     * without the server: a write on a connection to a peer goes to that peer, which accepts or refuses it.
     */
    @Implements(BluetoothGatt.class)
    public static class ShadowPeerGatt extends ShadowBluetoothGatt {
        private BLEPeerStandIn peer;
        private BluetoothGatt gatt;

        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (peer == null) {
                return super.writeCharacteristic(characteristic);
            }
            if (peer.write(characteristic.getUuid(), characteristic.getValue())) {
                return writeIncomingCharacteristic(characteristic);
            }
            getGattCallback().onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_FAILURE);
            return true;
        }
    }
}
