/*
 * Authenticates the phone to a BLE device by sending it an encrypted identifier that is kept per
 * install. authenticate checks that Bluetooth is supported and enabled. It then either connects
 * straight to the constructor's device or, in proximity mode, scans until a device is touched.
 * Once BLEDeviceSearcher reports the device's services, the login key characteristic is read and
 * decrypted natively into a key and IV, which encrypt the stored UUID before it is written to the
 * ID characteristic. publishComplete and publishError both stop the searcher and reset mState,
 * which ends the session.
 */
package com.velralio.mobilesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.velralio.encryptutil.EncryptNative;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A class used to perform the authentication to access a supported device by BLE.
 *
 */
public class BLEDeviceAuthentication implements DeviceAuthentication, BLEProximity {

    /**
     * A key read that equals exactly this one byte means the device is not ready yet, and it is
     * reported as UNKNOWN instead of being decrypted.
     */
    private static final byte[] PREPARING_VALUE = {0x31};
    /**
     * The decrypted payload holds the key in its first 16 bytes and the IV in the next 16. A
     * payload shorter than 32 bytes makes arraycopy throw, which ends as UNKNOWN.
     */
    private static final int DECRYPTION_KEY_SIZE = 16;
    private static final int INIT_VECTOR_SIZE = 16;

    private Context mContext;
    private BLEDevice mBleDevice;
    private DeviceAuthenticationHandler mHandler;
    private BLEDeviceSearcher mBleDeviceSearcher;
    /**
     * STARTED only while a proximity scan session runs; authenticate refuses another call until
     * stopScan resets it.
     */
    private State mState = State.STOPPED;
    private DeviceSensitivity mSensitivity = DeviceSensitivity.LOW;
    // Set by the proximity constructor: every authenticate then scans for the touched device.
    private boolean mIsProximity;

    /**
     * In direct mode the searcher is built not to act on touches, and each authenticate connects
     * to the given device.
     */
    public BLEDeviceAuthentication(Context context, BLEDevice bleDevice) {
        if (bleDevice != null) {
            mContext = context;
            mBleDeviceSearcher = new BLEDeviceSearcher(context, false);
            mBleDevice = bleDevice;
        } else {
            throw new IllegalArgumentException("bleDevice must not be null.");
        }
    }

    /**
     * This constructor is used when using the proximity function.
     * @param context A Context for use in performing BLE communication.
     */
    public BLEDeviceAuthentication(Context context) {
        mContext = context;
        mIsProximity = true;
        mBleDeviceSearcher = new BLEDeviceSearcher(context, true);
        // Calibrates touch detection with the default LOW sensitivity, -30.0f, until
        // setDetectionSensitivity changes it.
        final float rssi = mSensitivity.getRSSIValue();
        BLETouchRecognizer.setCalibration(rssi);
    }

    @Override
    public boolean authenticate(DeviceAuthenticationHandler handler) {
        boolean ret = true;
        BLEService bleService = BLEService.getInstance(mContext);
        if (!bleService.isSupported()) {
            if (handler != null) {
                handler.error(DeviceAuthenticationErrorCode.UNSUPPORTED_MOBILE);
            }
        } else if (!bleService.isEnabled()) {
            if (handler != null) {
                handler.error(DeviceAuthenticationErrorCode.INVALID_MOBILE_SETTING);
            }
        } else if (mState == State.STOPPED) {
            mHandler = handler;
            // Makes sure the stored identifier exists before any connection starts; the bytes are
            // discarded here and read again when encrypting.
            getUUIDByteData();
            // With the device given to the constructor the searcher connects directly and mState
            // stays STOPPED; in proximity mode a scan starts, also when an earlier session kept the
            // device it touched, and mState becomes STARTED.
            if (!mIsProximity) {
                ret = mBleDeviceSearcher.connect(mSearchHandler, mBleDevice);
            } else {
                mBleDeviceSearcher.start(mSearchHandler);
                mState = State.STARTED;
            }
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public void cancelAuthentication() {
        stopScan();
    }

    @Override
    public DeviceSensitivity getDetectionSensitivity() {
        return mSensitivity;
    }

    @Override
    public void setDetectionSensitivity(DeviceSensitivity sensitivity) {
        mSensitivity = sensitivity;
        // The sensitivity must not be null, since its RSSI value is read here; for example, HIGH
        // passes -45.0f where LOW passes -30.0f.
        final float rssi = sensitivity.getRSSIValue();
        BLETouchRecognizer.setCalibration(rssi);
    }

    private void readEncryptKeyForUUID() {
        // Skipped once the searcher is stopped, so a cancelled or finished session issues no
        // further GATT read.
        if (mBleDeviceSearcher.getState() != BLEDeviceSearcher.State.STOP) {
            mBleDevice.readCharacteristic(BLEConst.Profile.LOGIN_SERVICE,
                    BLEConst.Profile.LOGIN_CARD_KEY_CHARACTERISTIC,
                    mReadEncryptKeyForUUIDCallback);
        }
    }

    private void encryptUUIDAndWriteUUID(byte[] data) {
        if (mBleDeviceSearcher.getState() != BLEDeviceSearcher.State.STOP) {
            byte[] encrypted = null;
            try {
                // Any exception from the native calls or from the copies below is reported as
                // UNKNOWN and stops the searcher.
                byte[] decrypted = EncryptNative.decrypt(data);
                byte[] key = new byte[DECRYPTION_KEY_SIZE];
                byte[] iv = new byte[INIT_VECTOR_SIZE];

                System.arraycopy(decrypted, 0, key, 0, key.length);
                System.arraycopy(decrypted, key.length, iv, 0, iv.length);

                encrypted = EncryptNative.encrypt(getUUIDByteData(), key, iv);
            } catch (Exception e) {
                publishError(DeviceAuthenticationErrorCode.UNKNOWN);
                return;
            }
            if (encrypted == null || encrypted.length == 0) {
                publishError(DeviceAuthenticationErrorCode.UNKNOWN);
            } else {
                mBleDevice.writeCharacteristic(BLEConst.Profile.LOGIN_SERVICE,
                        BLEConst.Profile.LOGIN_CARD_ID_CHARACTERISTIC,
                        encrypted,
                        mWriteUUIDCallback);
            }
        }
    }

    /**
     * Returns the UTF-8 bytes of an identifier kept in private preferences named after this
     * package. The first call generates a random UUID and saves it with apply, and later calls
     * reuse it, so each session sends the same value.
     */
    private byte[] getUUIDByteData() {
        byte[] bytes = null;
        final String packageName = this.getClass().getPackage().getName();
        final String uuidKey = packageName + ".device_uuid";
        final SharedPreferences pref = mContext.getSharedPreferences(packageName + ".UuidPref", Context.MODE_PRIVATE);
        String uuid;
        if (pref.contains(uuidKey)) {
            uuid = pref.getString(uuidKey, "");
        } else {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString(uuidKey, uuid).apply();
        }
        try {
            bytes = uuid.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    private boolean isPreparing(byte[] value) {
        return Arrays.equals(value, PREPARING_VALUE);
    }

    private void publishComplete() {
        stopScan();
        if (mHandler != null) {
            mHandler.complete();
        }
    }

    private void publishError(final DeviceAuthenticationErrorCode errorCode) {
        stopScan();
        if (mHandler != null) {
            mHandler.error(errorCode);
        }
    }

    private void stopScan() {
        if (mBleDeviceSearcher != null) {
            mBleDeviceSearcher.stop();
        }
        // Resetting here lets authenticate accept a new session after any completion, error or
        // cancel.
        mState = State.STOPPED;
    }

    private BLEDeviceSearcher.SearchHandler mSearchHandler = new BLEDeviceSearcher.SearchHandler() {
        @Override
        public void scan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Nothing to do.
        }

        @Override
        public void connect(BLEDevice bleDevice, List<UUID> discoveredServiceUUIDs) {
            // Keeps the connected device, which in proximity mode is the touched one, so the read
            // and write go to it.
            if (discoveredServiceUUIDs.contains(BLEConst.Profile.LOGIN_SERVICE)) {
                mBleDevice = bleDevice;
                readEncryptKeyForUUID();
            } else {
                DeviceAuthenticationErrorCode errorCode;
                // A device that shows the tag service but not the login service is reported as a
                // setting error, and any other device as unsupported.
                if (discoveredServiceUUIDs.contains(BLEConst.Profile.TAG_SERVICE_UUID)) {
                    errorCode = DeviceAuthenticationErrorCode.INVALID_DEVICE_SETTING;
                } else {
                    errorCode = DeviceAuthenticationErrorCode.UNSUPPORTED_DEVICE;
                }
                publishError(errorCode);
            }
        }
    };

    private BLEDevice.Callback mReadEncryptKeyForUUIDCallback = new BLEDevice.Callback() {
        @Override
        public void onResult(UUID characteristicUuid, boolean status, byte[] value) {
            // A failed read or a not-ready reply ends the session; only a real key payload is
            // decrypted.
            if (status && !isPreparing(value)) {
                encryptUUIDAndWriteUUID(value);
            } else {
                publishError(DeviceAuthenticationErrorCode.UNKNOWN);
            }
        }
    };

    private BLEDevice.Callback mWriteUUIDCallback = new BLEDevice.Callback() {
        @Override
        public void onResult(UUID characteristicUuid, boolean status, byte[] value) {
            if (!status) {
                publishError(DeviceAuthenticationErrorCode.UNKNOWN);
            } else {
                publishComplete();
            }
        }
    };

    enum State {
        STOPPED,
        STARTED,
    }
}
