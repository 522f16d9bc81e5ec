package com.velralio.mobilesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This class provides BLE scanning for RICOH devices.
 */
@SuppressWarnings("UnusedDeclaration")
public class BLEScanner {

    private State mState;
    private Context mContext;
    private BLEDeviceSearcher mBleDeviceSearcher;
    private Map<String, BLEDevice> mDevices;
    private CyclicNotifier mCyclicNotifier;
    private ScanHandler mScanHandler;

    /**
     * Scanner states. start only acts in STOP, so a second start while scanning returns false.
     * stop and the periodic check only act in SCANNING.
     */
    private enum State {
        STOP {
            @Override
            boolean start(BLEScanner self, ScanHandler scanHandler) {
                boolean result = self.start(scanHandler);
                if (result) {
                    self.setNextState(State.SCANNING);
                }
                return result;
            }

            @Override
            void stop(BLEScanner self) {
                // do nothing.
            }

            @Override
            void check(BLEScanner self) {
                // do nothing.
            }

        }, SCANNING {
            @Override
            boolean start(BLEScanner self, ScanHandler scanHandler) {
                // can not run over 2, do nothing.
                return false;
            }

            @Override
            void stop(BLEScanner self) {
                self.stop();
                self.setNextState(State.STOP);
            }

            @Override
            void check(BLEScanner self) {
                self.check();
            }

        };

        abstract boolean start(BLEScanner self, ScanHandler scanHandler);

        abstract void stop(BLEScanner self);

        abstract void check(BLEScanner self);
    }

    /**
     * This is a construct method.
     *
     * @param context Any Android Context.
     */
    public BLEScanner(Context context) {
        mContext = context;
        mState = State.STOP;

        mCyclicNotifier = new CyclicNotifier(new CyclicNotifier.NotificationHandler() {

            @Override
            public void onTimeout() {
                checkScanResult();
            }
        });
        mDevices = new HashMap<String, BLEDevice>();
        mBleDeviceSearcher = new BLEDeviceSearcher(context, false);
    }

    /**
     * This runs the scanning.<br>
     * It calls {@link ScanHandler#scanned(List)} periodically with the devices
     * scanned since the previous call, until {@link #stopScan()} is called.<br>
     * It calls {@link ScanHandler#error(BLEScannerErrorCode)} if some error is
     * occurred.<br>
     * For examples:</br>
     * <ul>
     * <li>Not supported BLE.</li>
     * <li>BLE disabled.</li>
     * </ul>
     *
     * @param scanHandler A ScanHandler which is notify to complete or error.
     * @return false if scanHandler is null or scanning is already running,
     * otherwise true.
     */
    public boolean startScan(ScanHandler scanHandler) {
        // The method returns true even when an unsupported or disabled BLE error was reported
        // through the handler. It returns false only for a null handler or an already running
        // scan.
        boolean result = true;
        if (scanHandler == null) {
            result = false;
        } else {
            BLEService service = BLEService.getInstance(mContext);
            if (!service.isSupported()) {
                scanHandler.error(ScanHandler.BLEScannerErrorCode.UNSUPPORTED_MOBILE);
            } else if (!service.isEnabled()) {
                scanHandler.error(ScanHandler.BLEScannerErrorCode.INVALID_MOBILE_SETTING);
            } else {
                result = mState.start(this, scanHandler);
            }
        }
        return result;
    }

    /**
     * This stops the scanning.<br>
     * After call this method, {@link ScanHandler#scanned(List)} will not be call.
     */
    public void stopScan() {
        mState.stop(this);
    }

    /**
     * @see BLEScanner#startScan(ScanHandler)
     */
    public interface ScanHandler {

        public static enum BLEScannerErrorCode {
            UNSUPPORTED_MOBILE,
            INVALID_MOBILE_SETTING,
            UNKNOWN,
        }

        /**
         * This is called in BLEScanner error.<br>
         *
         * @param errorCode the BLEScannerErrorCode.
         */
        public void error(BLEScannerErrorCode errorCode);

        /**
         * This is called periodically while BLEScanner is scanning.<br>
         *
         * @param devices list of BLEDevices which was scanned.
         */
        public void scanned(List<BLEDevice> devices);
    }

    private void setNextState(State nextState) {
        mState = nextState;
    }

    private void checkScanResult() {
        mState.check(this);
    }

    private boolean start(final ScanHandler scanHandler) {
        mScanHandler = scanHandler;
        mBleDeviceSearcher.start(new BLEDeviceSearcher.SearchHandler() {

            @Override
            public void scan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                BLEDevice bleDevice = new BLEDevice(mContext, device, rssi);
                // Entries are keyed by device address, so repeated advertisements within one
                // interval keep only the latest RSSI per device.
                mDevices.put(device.getAddress(), bleDevice);
            }

            @Override
            public void connect(BLEDevice bleDevice, List<UUID> discoveredServiceUUIDs) {
                // never use this method
            }

        });
        // The first scanned() call comes one interval after the start, not immediately.
        mCyclicNotifier.start();
        return true;
    }

    private void stop() {
        mCyclicNotifier.stop();
        mBleDeviceSearcher.stop();

        // Clearing the handler stops delivery of any tick that is already queued.
        mScanHandler = null;
        mDevices.clear();
    }

    private void check() {
        if (mScanHandler != null) {
            // A copy is passed so that clearing mDevices below does not empty the list the handler
            // received.
            mScanHandler.scanned(new ArrayList<BLEDevice>(mDevices.values()));
        }
        // Each scanned() call reports only the devices seen since the previous call.
        mDevices.clear();
    }

    /**
     * The Handler is created with no explicit Looper, so it binds to the creating thread's Looper.
     * That thread must have one, and onTimeout runs there.
     */
    private static class CyclicNotifier extends Handler {

        static interface NotificationHandler {
            public void onTimeout();
        }

        /**
         * This id only separates this notifier's own messages on this Handler.
         */
        private static final int MSG_ID_TIMEOUT = 12345678;
        private static final long DEFAULT_INTERVAL = 1000;

        private final long mInterval;
        private final NotificationHandler mNotificationHandler;
        private boolean mRunning;

        CyclicNotifier(NotificationHandler handler) {
            this(handler, DEFAULT_INTERVAL);
        }

        CyclicNotifier(NotificationHandler handler, long interval) {
            if (handler == null) {
                throw new IllegalArgumentException("handler must not be null.");
            }
            mNotificationHandler = handler;
            mInterval = interval;
            mRunning = false;
        }

        void start() {
            // This guard keeps repeated start calls from creating a second chain of delayed
            // messages.
            if (!mRunning) {
                sendEmptyMessageDelayed(MSG_ID_TIMEOUT, mInterval);
                mRunning = true;
            }
        }

        void stop() {
            // The queued message is removed, so a start that follows at once begins the only
            // chain.
            removeMessages(MSG_ID_TIMEOUT);
            mRunning = false;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ID_TIMEOUT) {
                if (mRunning) {
                    mNotificationHandler.onTimeout();
                    // The next tick is scheduled after the callback returns, so the period is the
                    // interval plus the time the callback takes.
                    sendEmptyMessageDelayed(MSG_ID_TIMEOUT, mInterval);
                }
            }
            super.handleMessage(msg);
        }
    }
}
