/*
 * Drives one BLE connection through a small state machine whose enum constants decide what start
 * and stop do in each phase. In touch mode, start registers with BLEService and scans; a touch
 * stops the scan, wraps the touched device and opens GATT, while a direct connect call skips
 * scanning. A CONNECTED event triggers service discovery, and DISCOVERED hands the service UUIDs
 * to the SearchHandler. The state then stays DISCOVERING until stop disconnects, and a disconnect
 * during a session reconnects the same device.
 */
package com.velralio.mobilesdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * This class is used for connection for the BLE device. This class works by {@link State} it has.
 */
class BLEDeviceSearcher {

    interface SearchHandler {
        void scan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);

        void connect(BLEDevice bleDevice, List<UUID> discoveredUUIDs);
    }

    private Context mContext;
    private BLEService mBleService;
    private BLEDevice mBleDevice;
    private SearchHandler mHandler;
    private State mState = State.STOP;
    /**
     * When false, touches are ignored and only onScan reports reach the handler.
     */
    private boolean mIsConnectDevice;

    private BLEService.Listener mBleServiceListener = new BLEService.Listener() {
        @Override
        public void onScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            if(mHandler != null) {
                mHandler.scan(bluetoothDevice, rssi, scanRecord);
            }
        }

        @Override
        public void onTouch(BluetoothDevice bluetoothDevice) {
            if (mIsConnectDevice) {
                // stopScan removes this listener before the connection opens.
                stopScan();
                mBleDevice = new BLEDevice(mContext, bluetoothDevice);
                connect();
            }
        }
    };

    private final BLEDevice.Listener mBleDeviceListener = new BLEDevice.Listener() {
        @Override
        public void onStateChange(BLEDevice.State status) {
            // disconnect clears mBleDevice, so events that arrive after stop are ignored.
            if (mBleDevice != null) {
                switch (status) {
                    case CONNECTED:
                        discoverService();
                        break;
                    case DISCOVERED:
                        if (mHandler != null) {
                            mHandler.connect(mBleDevice, getServiceUUIDs(mBleDevice.getBluetoothGattService()));
                        }
                        break;
                    case DISCONNECTED:
                        // Retry
                        connect();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    BLEDeviceSearcher(Context context, boolean isConnectDevice) {
        mContext = context;
        mIsConnectDevice = isConnectDevice;
        mBleService = BLEService.getInstance(context);
    }

    void start(SearchHandler handler) {
        // The handler is replaced even when the current state ignores start, for example while
        // already SCANNING.
        mHandler = handler;
        mState.start(this);
    }

    void stop() {
        mState.stop(this);
    }

    /**
     * Connects a given device without scanning; returns false and changes nothing unless the
     * searcher is in STOP.
     */
    boolean connect(SearchHandler handler, BLEDevice bleDevice) {
        boolean ret = false;
        if (mState == State.STOP) {
            ret = true;
            mHandler = handler;
            mBleDevice = bleDevice;
            connect();
        }
        return ret;
    }

    State getState(){
        return mState;
    }

    /**
     * Each constant sets how start and stop act in that phase: only STOP starts a scan, SCANNING
     * stops it, and CONNECTING and DISCOVERING tear down the GATT link.
     */
    enum State {
        STOP {
            @Override
            void start(BLEDeviceSearcher searcher) {
                searcher.startScan();
            }

            @Override
            void stop(BLEDeviceSearcher searcher) {
                // Nothing to do.
            }
        },
        SCANNING {
            @Override
            void start(BLEDeviceSearcher searcher) {
                // Nothing to do.
            }

            @Override
            void stop(BLEDeviceSearcher searcher) {
                searcher.stopScan();
            }
        },
        CONNECTING {
            @Override
            void start(BLEDeviceSearcher searcher) {
                // Nothing to do.
            }

            @Override
            void stop(BLEDeviceSearcher searcher) {
                searcher.disconnect();
            }
        },
        DISCOVERING {
            @Override
            void start(BLEDeviceSearcher searcher) {
                // Nothing to do.
            }

            @Override
            void stop(BLEDeviceSearcher searcher) {
                searcher.disconnect();
            }
        };

        abstract void start(BLEDeviceSearcher searcher);

        abstract void stop(BLEDeviceSearcher searcher);
    }

    private void startScan() {
        if (mBleService != null) {
            mBleService.register(mBleServiceListener);
            mBleService.startScan();
            // The state is set only when the service exists, so without a service, start leaves
            // the searcher in STOP.
            mState = State.SCANNING;
        }
    }

    private void stopScan() {
        if (mBleService != null) {
            mBleService.unregister(mBleServiceListener);
            mBleService.stopScan();
            mState = State.STOP;
        }
    }

    private void connect() {
        if (mBleDevice != null) {
            mBleDevice.register(mBleDeviceListener);
            mBleDevice.connectGatt(false);
            mState = State.CONNECTING;
        }
    }

    private void disconnect() {
        if (mBleDevice != null) {
            mBleDevice.unregister(mBleDeviceListener);
            mBleDevice.disconnectGatt();
            // Dropping the device returns the searcher to STOP, which lets a later connect or
            // start proceed.
            mBleDevice = null;
            mState = State.STOP;
        }
    }

    private void discoverService() {
        if (mBleDevice != null) {
            mBleDevice.discoverServices();
            mState = State.DISCOVERING;
        }
    }

    @SuppressLint("NewApi")
    private List<UUID> getServiceUUIDs(List<BluetoothGattService> services) {
        List<UUID> uuids = null;
        if (services != null) {
            uuids = new ArrayList<UUID>();
            for (BluetoothGattService service : services) {
                uuids.add(service.getUuid());
            }
        }
        return uuids;
    }
}
