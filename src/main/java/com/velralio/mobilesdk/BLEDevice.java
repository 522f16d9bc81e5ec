/*
 * Drives one remote Bluetooth LE device as a GATT client through a small state machine. Each
 * package-level operation goes to the current State constant, which either calls the matching
 * private method or refuses with false. Calls must therefore follow this order: connect, wait for
 * CONNECTED, discover services, wait for DISCOVERED, then one read or write at a time. GATT
 * callbacks from the Bluetooth stack advance the state through setState and complete the single
 * pending Callback through onResult. State changes, results and notifications all reach their
 * receivers as posts to a main-looper Handler.
 */
package com.velralio.mobilesdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@SuppressLint({"InlinedApi"})
public class BLEDevice {

    // Every constant inherits the refusing defaults below and overrides only what it allows:
    // connectGatt in DISCONNECTED, discoverServices in CONNECTED, and reads and writes in
    // DISCOVERED. The other four constants allow nothing but disconnecting. These synchronized
    // methods lock the enum constant while the device's own lock is already held.
    enum State {
        DISCONNECTED {
            synchronized boolean connectGatt(
                    BLEDevice self,
                    boolean autoConnect
            ) {
                return self.connect(autoConnect);
            }
        },
        CONNECTING,
        CONNECTED {
            synchronized boolean discoverServices(BLEDevice self) {
                return self.discover();
            }
        },
        DISCONNECTING,
        DISCOVERING,
        DISCOVERED {
            synchronized boolean readCharacteristic(
                    BLEDevice self,
                    UUID serviceUUID,
                    UUID characteristicUUID,
                    Callback callback
            ) {
                return self.read(serviceUUID, characteristicUUID, callback);
            }

            synchronized boolean writeCharacteristic(
                    BLEDevice self,
                    UUID serviceUUID,
                    UUID characteristicUUID,
                    byte[] value, Callback callback
            ) {
                return self.write(serviceUUID, characteristicUUID, value, callback);
            }
        },
        COMMUNICATING;

        synchronized boolean connectGatt(
                BLEDevice self,
                boolean autoConnect
        ) {
            return false;
        }

        /**
         * Allowed in every state, so a disconnect always closes any existing client and fails any
         * pending callback.
         */
        synchronized void disconnectGatt(BLEDevice self) {
            self.disconnect();
        }

        synchronized boolean discoverServices(BLEDevice self) {
            return false;
        }

        synchronized boolean readCharacteristic(
                BLEDevice self,
                UUID serviceUUID,
                UUID characteristicUUID,
                Callback callback
        ) {
            return false;
        }

        synchronized boolean writeCharacteristic(
                BLEDevice self,
                UUID serviceUUID,
                UUID characteristicUUID,
                byte[] value,
                Callback callback
        ) {
            return false;
        }
    }

    interface Listener {
        /**
         * 状態変化通知。
         * @param state 状態
         */
        void onStateChange(State state);
    }

    interface Callback {
        /**
         * 処理結果を通知。
         *
         * @param uuid Characteristic のUUID
         * @param successfully BLE 読み込み／書き込みが成功したか否か
         * @param value 読み込み時の値
         */
        void onResult(UUID uuid, boolean successfully, byte[] value);
    }

    interface Notification {
        /**
         * GATT が通知した値を伝達する。
         *
         * @param value GATT が通知した値
         */
        void onNotification(UUID uuid, byte[] value);
    }

    private final Context mContext;
    private final BluetoothDevice mBluetoothDevice;
    // Integer.MIN_VALUE when the two-argument constructor is used.
    private final int mRSSI;
    // Listener, callback and notification calls are posted here, so they run on the main thread
    // rather than on the GATT callback thread.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Set<Listener> mListenerSet = new HashSet<>();
    // Null before connecting and after disconnect; discover, read and write all check it and fail
    // when it is null.
    private BluetoothGatt mBluetoothGatt = null;
    // The single pending-result slot: the callback paired with the characteristic UUID it is
    // reported under. Each read or write overwrites it and onResult clears it, so each stored
    // callback is called at most once.
    private Pair<Callback, UUID> mCallback = null;

    // Notification receivers keyed by characteristic UUID and held weakly so they can be
    // collected; a cleared entry is dropped on its next notification, and disconnect empties the
    // map.
    private Map<UUID, WeakReference<Notification>> mNotificateMap = new HashMap<>();
    private State mState = State.DISCONNECTED;

    public String getName() {
        return mBluetoothDevice.getName();
    }

    public int getmRSSI() {
        return mRSSI;
    }

    /**
     * 当該デバイスを所有している BluetoothGatt のサービス(BluetoothGattService) を返す。
     * 当該デバイスを所有する BluetoothGatt が無い場合は空のリストを返す。
     *
     * @return BluetoothGattServiceのリスト
     */
    List<BluetoothGattService> getBluetoothGattService() {
        // With no client, a fresh empty list comes back instead of null, so callers can iterate in
        // either case.
        return (mBluetoothGatt != null)
                ? mBluetoothGatt.getServices()
                : new ArrayList<BluetoothGattService>();
    }

    /**
     * 当該デバイスの通知先を登録する。
     *
     * @param listener 通知情報を受信するListener
     */
    synchronized void register(Listener listener) {
        if (listener != null) {
            mListenerSet.add(listener);
        }
    }

    /**
     * 登録している通信先のうち、引数で指定したものを削除する。
     * 引数に null が指定された場合は、登録されているものすべてを削除する。
     *
     * @param listener 削除する{@link Listener}。null の場合はすべて削除。
     */
    synchronized void unregister(Listener listener) {
        Iterator<Listener> iterator = mListenerSet.iterator();
        while (iterator.hasNext()) {
            Listener reference = iterator.next();
            // A null argument removes every listener; null entries, which register never adds,
            // go too.
            if (listener == null || reference == listener || reference == null) {
                iterator.remove();
            }
        }
    }

    /**
     * GATT サーバと接続を解除する。
     */
    synchronized void disconnectGatt() {
        mState.disconnectGatt(this);
    }

    /**
     * GATT サーバと接続状態を確立する。
     * @param autoConnect autoConnect フラグ
     * @return 接続要求が成功したか否か
     */
    synchronized boolean connectGatt(boolean autoConnect) {
        return mState.connectGatt(this, autoConnect);
    }

    /**
     * GATT サーバのサービスを検出する。
     * @return サービス検出リクエストが成功したか否か
     */
    synchronized boolean discoverServices() {
        return mState.discoverServices(this);
    }

    /**
     * GATTサーバからcharacterisricを読み取る。
     * @param serviceUUID サービスUUID
     * @param characteristicUUID characteristicUUID
     * @param callback 結果受け取り用コールバック
     * @return 読み込みリクエストが成功したか否か
     */
    synchronized boolean readCharacteristic(UUID serviceUUID, UUID characteristicUUID,
            Callback callback) {
        return mState.readCharacteristic(this, serviceUUID, characteristicUUID, callback);
    }

    /**
     * BLEGattクライアントに対して、書き込み要求を実行する。
     * @param serviceUUID サービスUUID
     * @param characteristicUUID characteristicUUID
     * @param value 書き込み内容
     * @param callback 結果受け取り用コールバック
     * @return 書き込みリクエストが成功したか否か
     */
    synchronized boolean writeCharacteristic(UUID serviceUUID, UUID characteristicUUID,
            byte[] value, Callback callback) {
        return mState.writeCharacteristic(this, serviceUUID, characteristicUUID, value, callback);
    }

    BLEDevice(Context context, BluetoothDevice device) {
        this(context, device, Integer.MIN_VALUE);
    }

    BLEDevice(Context context, BluetoothDevice device, int RSSI) {
        // The application context is kept so the device does not hold on to an Activity or other
        // short-lived context.
        mContext = context.getApplicationContext();
        mBluetoothDevice = device;
        mRSSI = RSSI;
    }

    /**
     * 当該Bluetoothデバイスに対して BluetoothGatt サーバとの接続を要求する。
     *
     * @param autoConnect autoConnect flag.
     *
     * @return 接続要求が成功したか否か
     */
    private synchronized boolean connect(boolean autoConnect) {
        // The client is kept at once, so disconnect can close it while the connection is still
        // pending; the result says whether the request went out.
        setState(State.CONNECTING);
        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, autoConnect, mBluetoothGattCallback);
        return (mBluetoothGatt != null);
    }

    /**
     * 当該Bluetoothデバイスとの BluetoothGatt サーバ間の接続を削除する。
     */
    private synchronized void disconnect() {
        // Only an existing client is closed; after that the pending callback gets (false, null)
        // and notification receivers are forgotten. The state becomes DISCONNECTED either way, and
        // listeners are told when the previous state is one of the five in STATUS_MAP.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            onResult(false, null);
            mNotificateMap.clear();
        }
        setState(State.DISCONNECTED);
    }

    /**
     * BluetoothGatt サーバにサービス探索要求を実行する。
     * @return サービス探索要求が成功したか否か
     */
    private synchronized boolean discover() {
        if (mBluetoothGatt != null) {
            // DISCOVERING is set before the request so that another discoverServices call is
            // refused in the meantime; if the stack rejects the request, the state goes back to
            // CONNECTED so discovery can be tried again.
            setState(State.DISCOVERING);
            if (!mBluetoothGatt.discoverServices()) {
                setState(State.CONNECTED);
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * BLEGattクライアントに対して、読み取り要求を実行する。
     * @param serviceUUID サービスUUID
     * @param characteristicUUID characteristicUUID
     * @param callback 結果受け取り用コールバック
     * @return 読み取りリクエストが成功したか否か
     */
    private synchronized boolean read(
            UUID serviceUUID,
            UUID characteristicUUID,
            Callback callback
    ) {
        boolean result = false;
        // The callback is stored before any check, so every failure path below reports (false,
        // null) to this same callback.
        mCallback = Pair.create(callback, characteristicUUID);
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic =
                        service.getCharacteristic(characteristicUUID);

                if (characteristic != null) {
                    // COMMUNICATING is set before the request so no other read or write starts
                    // until the GATT callback returns the state to DISCOVERED.
                    setState(State.COMMUNICATING);
                    result = mBluetoothGatt.readCharacteristic(characteristic);
                }
            }
        }

        // A failure shows up both ways: the method returns false and the callback is posted with
        // (false, null). For example, a missing service leaves result false and the state at
        // DISCOVERED.
        if (!result) {
            setState(State.DISCOVERED);
            onResult(false, null);
        }

        return result;
    }

    /**
     * BLEGattクライアントに対して、書き込み要求を実行する。
     * @param serviceUUID サービスUUID
     * @param characteristicUUID characteristicUUID
     * @param value 書き込み値
     * @param callback 結果受け取り用コールバック
     * @return 書き込みリクエストが成功したか否か
     */
    private synchronized boolean write(UUID serviceUUID, UUID characteristicUUID, byte[] value,
            Callback callback) {
        boolean result = false;
        mCallback = Pair.create(callback, characteristicUUID);
        if (mBluetoothGatt != null) {
            BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic
                        = service.getCharacteristic(characteristicUUID);
                // A value that setValue rejects counts as a failure, just like a missing
                // characteristic.
                if (characteristic != null
                        && characteristic.setValue(value)) {
                    setState(State.COMMUNICATING);
                    result = mBluetoothGatt.writeCharacteristic(characteristic);
                }
            }
        }

        if (!result) {
            setState(State.DISCOVERED);
            onResult(false, null);
        }

        return result;
    }

    @SuppressLint("NewApi")
    private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Runs under the device's lock, as the app's calls do. A failed status while CONNECTING
            // closes the failed client and starts a new connection with autoConnect false.
            synchronized (BLEDevice.this) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    switch (newState) {
                        case BluetoothGatt.STATE_CONNECTED:
                            // The client from the callback is stored before setState, so that if
                            // the app has already disconnected, setState can close it.
                            mBluetoothGatt = gatt;
                            setState(State.CONNECTED);
                            break;
                        case BluetoothGatt.STATE_DISCONNECTED:
                            // A clean remote disconnect takes the same path as an app disconnect:
                            // it closes the client and fails any pending callback.
                            disconnectGatt();
                            break;
                        default:
                            // nop
                    }
                } else {
                    // The state stays CONNECTING across these retries, so listeners hear nothing
                    // until a later success or disconnect.
                    if (mState == State.CONNECTING) {
                        gatt.close();
                        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false,
                                mBluetoothGattCallback);
                    } else {
                        disconnectGatt();
                    }
                }
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (BLEDevice.this) {
                // Results that arrive after a disconnect are ignored; a failed discovery goes back
                // to CONNECTED, which accepts discoverServices again.
                if (mState != State.DISCONNECTED) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        setState(State.DISCOVERED);
                    } else {
                        setState(State.CONNECTED);
                    }
                }
            }
        }

        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // The result is reported whatever the status, with the characteristic's current value.
            // Returning to DISCOVERED then allows the next read or write. COMMUNICATING to
            // DISCOVERED is not in STATUS_MAP, so listeners are not told.
            onResult(status == BluetoothGatt.GATT_SUCCESS, characteristic.getValue());
            setState(State.DISCOVERED);
        }

        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            onResult(status == BluetoothGatt.GATT_SUCCESS, characteristic.getValue());
            setState(State.DISCOVERED);
        }

        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Changes are routed by characteristic UUID to a receiver in mNotificateMap, not to
            // the single result slot.
            onNotificate(characteristic.getUuid(), characteristic.getValue());
        }

        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            // Descriptor results use the same single slot, so they reach whichever callback the
            // last read or write stored.
            onResult(status == BluetoothGatt.GATT_SUCCESS, descriptor.getValue());
            setState(State.DISCOVERED);
        }

        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            onResult(status == BluetoothGatt.GATT_SUCCESS, descriptor.getValue());
            setState(State.DISCOVERED);
        }

        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            /* Not Implement yet. */
        }

        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            /* Not Implement yet. */
        }

        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            /* Not Implement yet. */
        }
    };

    // Maps a (previous, new) state pair to the state announced to listeners; any pair missing here
    // changes state silently. CONNECTING to CONNECTED and DISCOVERING to DISCOVERED are announced,
    // as is a move to DISCONNECTED from the five listed states. CONNECTED to DISCOVERING and
    // DISCOVERED to COMMUNICATING are not announced. Lookups rely on Pair comparing its members
    // for equality and hashing.
    private static final Map<Pair<State, State>, State> STATUS_MAP = new HashMap<Pair<State, State>, State>() {
        {
            put(Pair.create(State.CONNECTING, State.CONNECTED), State.CONNECTED);
            put(Pair.create(State.DISCOVERING, State.DISCOVERED), State.DISCOVERED);

            put(Pair.create(State.CONNECTING, State.DISCONNECTED), State.DISCONNECTED);
            put(Pair.create(State.CONNECTED, State.DISCONNECTED), State.DISCONNECTED);
            put(Pair.create(State.DISCOVERING, State.DISCONNECTED), State.DISCONNECTED);
            put(Pair.create(State.DISCOVERED, State.DISCONNECTED), State.DISCONNECTED);
            put(Pair.create(State.COMMUNICATING, State.DISCONNECTED), State.DISCONNECTED);
        }
    };

    private synchronized void setState(State state) {
        // Setting the current state again does nothing, so no listener is told twice.
        if (mState != state) {
            // A connection that completes after the app has disconnected is closed rather than
            // accepted: the state stays DISCONNECTED and disconnectGatt closes the client that the
            // callback just stored.
            if (state == State.CONNECTED && mState == State.DISCONNECTED) {
                disconnectGatt();
            } else {
                // The announced state is looked up from the old and new states before mState
                // changes.
                final State status = STATUS_MAP.get(Pair.create(mState, state));
                mState = state;
                if (status != null) {
                    Iterator<Listener> iterator = mListenerSet.iterator();
                    while (iterator.hasNext()) {
                        final Listener listener = iterator.next();
                        if (listener != null) {
                            // Each listener gets its own post and runs later on the main thread,
                            // after this lock is released.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onStateChange(status);
                                }
                            });
                        } else {
                            iterator.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * GATT サーバが返した処理結果を通知する。
     *
     * @param successfully 返された処理結果。
     * @param value 返された値。
     */
    private synchronized void onResult(boolean successfully, byte[] value) {
        if (mCallback != null) {
            final Callback callback = mCallback.first;
            final UUID uuid = mCallback.second;
            // The slot is cleared before posting, so a later onResult, for instance from
            // disconnect, finds nothing and the callback is not called again.
            mCallback = null;

            if (callback != null) {
                final boolean localSuccessfully = successfully;
                final byte[] localValue = value;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(uuid, localSuccessfully, localValue);
                    }
                });
            }
        }
    }

    /**
     * GATT サーバからの通知を伝達する。
     *
     * @param value GATT サーバが送信した値。
     */
    private synchronized void onNotificate(final UUID uuid, final byte[] value) {

        // A notification for a UUID with no entry is dropped silently.
        WeakReference<Notification> reference = mNotificateMap.get(uuid);

        if (reference != null) {

            final Notification notification = reference.get();

            if (notification != null) {

                mHandler.post(new Runnable() {

                    @Override
                    public void run() {

                        notification.onNotification(uuid, value);
                    }
                });

            } else {

                // The receiver has been collected, so its entry is removed and later notifications
                // for this UUID are dropped.
                mNotificateMap.remove(uuid);
            }
        }
    }
}
