/*
 * Reads a device's connection details over BLE, then checks a network path to it by writing a URL
 * that a local HTTP server waits on. A scan or a direct connect reaches the tag service, whose
 * list characteristic holds a JSON array of characteristic UUIDs; these are read in order, joined
 * and parsed into a DeviceInfo. The phone's Wi‑Fi address, the first server port and a random path
 * are then written, encrypted, to the device, and when the server reports completion the host name
 * is filled in and the handler gets complete. If the server times out on the local network, the
 * handler is asked to confirm, and resuming switches to the device's direct Wi‑Fi and reruns the
 * server. All steps are callbacks sharing mState; most drop their work once it is STOP, which
 * publishComplete and publishError both set through stopScan.
 */
package com.velralio.mobilesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.gson.Gson;
import com.velralio.encryptutil.EncryptNative;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * {@link DeviceInfoReader} using BLE.
 */
public class BLEReader implements DeviceInfoReader, BLEProximity {

    /**
     * Timeout handed to every HTTPServer that runHTTPServer creates.
     */
    private static final int SERVER_TIMEOUT = 5000;
    /**
     * A successful read of the UUID-list characteristic that equals this one-byte value is treated
     * as not ready and reported as UNKNOWN.
     */
    private static final byte[] PREPARING_VALUE = new byte[]{'1'};
    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";

    private Context mContext;
    private BLEDevice mBleDevice;
    private BLEDeviceSearcher mBleDeviceSearcher;

    /**
     * Remaining characteristic UUIDs to read; each read result advances it by one.
     */
    private Iterator<String> mUUIDListIterator;
    /**
     * Collects the chunks in read order; together they must fit in 5120 bytes, since
     * ByteBuffer.put past the limit throws BufferOverflowException.
     */
    private ByteBuffer mEncryptedDeviceInfoByteBuffer;

    private State mState = State.STOP;
    private DeviceInfo mDeviceInfo;
    /**
     * Candidate server ports: runHTTPServer always uses the first, and a port that fails to open
     * is removed so the next one is tried.
     */
    private List<Integer> mPortList;
    private DeviceInfoReader.DeviceInfoReaderHandler mHandler;

    private BLEProximity.DeviceSensitivity mSensitivity = BLEProximity.DeviceSensitivity.LOW;
    // Set by the scanning constructor: every startScan then scans for the touched device.
    private boolean mIsProximity;

    /**
     * The construct method. BLEReader scans RICOH device's BLE advertisement.
     *
     * @param context Android Context.
     */
    public BLEReader(Context context) {
        mContext = context;
        mIsProximity = true;
        mBleDeviceSearcher = new BLEDeviceSearcher(context, true);

        // setCalibration is static, so the RSSI threshold applies to BLETouchRecognizer as a whole
        // and not just to this reader.
        BLETouchRecognizer.setCalibration(mSensitivity.getRSSIValue());
    }

    /**
     * The construct method. BLEReader directly connects to RICOH device.
     *
     * @param context Android Context.
     * @param bleDevice RICOH device that has BLEDevice.
     */
    public BLEReader(Context context, BLEDevice bleDevice){
        mContext = context;
        mBleDevice = bleDevice;
        // mIsProximity keeps its default false, so startScan connects to this device instead of
        // scanning.
        mBleDeviceSearcher = new BLEDeviceSearcher(context, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean startScan(DeviceInfoReaderHandler handler) {

        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }

        // Stays false when the reader is not stopped, so a second call during a read does nothing;
        // the error paths return true after reporting.
        boolean result = false;
        if (mBleDeviceSearcher != null) {
            BLEService service = BLEService.getInstance(mContext);
            if (!service.isSupported()) {
                result = true;
                handler.error(DeviceInfoReaderErrorCode.UNSUPPORTED_MOBILE);
            } else if (!service.isEnabled()) {
                result = true;
                handler.error(DeviceInfoReaderErrorCode.INVALID_MOBILE_SETTING);
            } else {
                if (mState == State.STOP) {
                    mHandler = handler;
                    // A direct connect leaves the state at STOP here. The state only becomes
                    // CONNECTING in the connect callback. The scanning constructor's reader scans
                    // every time, also when an earlier read kept the device it touched.
                    if(!mIsProximity){
                        result = mBleDeviceSearcher.connect(mSearchHandler, mBleDevice);
                    }else{
                        mBleDeviceSearcher.start(mSearchHandler);
                        mState = State.SCANNING;
                        result = true;
                    }
                }

            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stopScan() {
        switch (mState) {
            case CHANGING_WIFI:
                if (mDeviceConnection != null) {
                    mDeviceConnection.cancel();
                    mDeviceConnection.restoreWiFiCondition(null);
                }
                break;
            default:
                break;
        }
        if (mBleDeviceSearcher != null) {
            mBleDeviceSearcher.stop();
        }
        mState = State.STOP;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BLEProximity.DeviceSensitivity getDetectionSensitivity() {
        return mSensitivity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDetectionSensitivity(DeviceSensitivity detectionSensitivity) {
        mSensitivity = detectionSensitivity;
        BLETouchRecognizer.setCalibration(detectionSensitivity.getRSSIValue());
    }

    /**
     * Only connect matters here; it runs once the searcher has connected and discovered the
     * device's services.
     */
    private BLEDeviceSearcher.SearchHandler mSearchHandler = new BLEDeviceSearcher.SearchHandler() {

        @Override
        public void scan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // never use this method
        }

        @Override
        public void connect(BLEDevice bleDevice, List<UUID> discoveredServiceUUIDs) {
            // Without the tag service, the presence of the login service turns the error into
            // INVALID_DEVICE_SETTING instead of UNSUPPORTED_DEVICE.
            if (discoveredServiceUUIDs.contains(BLEConst.Profile.TAG_SERVICE_UUID)) {
                mState = State.CONNECTING;
                mBleDevice = bleDevice;
                readUuidListForDeviceInfo();
            } else {
                DeviceInfoReaderErrorCode code = DeviceInfoReaderErrorCode.UNSUPPORTED_DEVICE;
                if (discoveredServiceUUIDs.contains(BLEConst.Profile.LOGIN_SERVICE)) {
                    code = DeviceInfoReaderErrorCode.INVALID_DEVICE_SETTING;
                }
                publishError(code);
            }
        }
    };

    private void readUuidListForDeviceInfo() {
        // The guard stops the read if stopScan ran between the connect callback and this call.
        if (mState != State.STOP) {
            mBleDevice.readCharacteristic(BLEConst.Profile.TAG_SERVICE_UUID,
                    BLEConst.Profile.TAG_CHARACTERISTIC_UUID, mReadUUIDListForDeviceInfoCallback);
        }
    }

    private BLEDevice.Callback mReadUUIDListForDeviceInfoCallback = new BLEDevice.Callback() {
        @Override
        public void onResult(UUID characteristic, boolean isSuccess, byte[] value) {
            // A null value fails isPreparing, since Arrays.equals(null, array) is false, and
            // readDeviceInfo then reports INVALID_FORMAT for it.
            if (isSuccess && !isPreparing(value)) {
                readDeviceInfo(value);
            } else {
                publishError(DeviceInfoReaderErrorCode.UNKNOWN);
            }
        }
    };

    private void readDeviceInfo(byte[] uuidFlagmentation) {
        if (mState != State.STOP) {
            if (uuidFlagmentation == null) {
                publishError(DeviceInfoReaderErrorCode.INVALID_FORMAT);
            } else {
                Gson gson = new Gson();
                // Decoded with the platform default charset before Gson parses it as a JSON array
                // of UUID strings.
                String json = new String(uuidFlagmentation);
                String[] uuidList = gson.fromJson(json, String[].class);
                // Gson returns null for empty input, so both an empty payload and "[]" end as
                // INVALID_FORMAT.
                if (uuidList == null || uuidList.length == 0) {
                    publishError(DeviceInfoReaderErrorCode.INVALID_FORMAT);
                } else {
                    // The first UUID is taken at once for the first read; the callback takes the
                    // rest one per result.
                    mUUIDListIterator = Arrays.asList(uuidList).iterator();

                    mEncryptedDeviceInfoByteBuffer = ByteBuffer.allocate(5120);
                    mBleDevice.readCharacteristic(BLEConst.Profile.TAG_SERVICE_UUID,
                            UUID.fromString(mUUIDListIterator.next()), mReadDeviceInfoCallback);
                }
            }
        }
    }

    private boolean isPreparing(byte[] value) {
        return Arrays.equals(value, PREPARING_VALUE);
    }

    private BLEDevice.Callback mReadDeviceInfoCallback = new BLEDevice.Callback() {

        @Override
        public void onResult(UUID characteristic, boolean isSuccess, byte[] value) {
            // A result that arrives after stopScan is dropped, so no further read starts.
            if (mState == State.STOP) {
                return;
            }
            if (!isSuccess) {
                publishError(DeviceInfoReaderErrorCode.UNKNOWN);
            } else {
                mEncryptedDeviceInfoByteBuffer.put(value);
                // Passing this chains the same callback, so the reads run strictly one after
                // another until the iterator is empty.
                if (mUUIDListIterator.hasNext()) {
                    mBleDevice.readCharacteristic(BLEConst.Profile.TAG_SERVICE_UUID,
                            UUID.fromString(mUUIDListIterator.next()), this);
                } else {
                    // copyOf trims to position, the bytes actually written; ISO-8859-1 maps each
                    // byte to exactly one char, so the raw bytes pass through unchanged.
                    DeviceInfoRawData data = new DeviceInfoRawData(Arrays.copyOf(
                            mEncryptedDeviceInfoByteBuffer.array(), mEncryptedDeviceInfoByteBuffer.position()),
                            Charset.forName("ISO-8859-1"));
                    QRAndBLEDataParser parser = new QRAndBLEDataParser(mParseHandler, data);
                    parser.parse();
                }
            }
        }
    };

    private DeviceInfoParser.ParseHandler mParseHandler = new DeviceInfoParser.ParseHandler() {

        @Override
        public void complete(DeviceInfo deviceInfo) {
            // Kept in a field because the HTTP and Wi‑Fi callbacks later read it for connection
            // info and SSIDs.
            mDeviceInfo = deviceInfo;
            ExtendedInfo extendedInfo = mDeviceInfo.getExtendedInfo();
            if (extendedInfo != null) {
                mPortList = extendedInfo.getServerPortList();
                runHTTPServer();
            } else {
                Log.e("ParseHandler#complete", "extendedInfo null.");
                publishError(DeviceInfoReaderErrorCode.UNKNOWN);
            }
        }

        @Override
        public void error(DeviceInfoParser.ParseErrorCode errorCode) {
            publishError(mErrorMap.get(errorCode));
        }
    };

    private HTTPServer.HTTPServerResponseHandler mHTTPServerResponseHandler = new HTTPServer.HTTPServerResponseHandler() {
        @Override
        public void complete(String ipAddress, int socketPort, boolean isDeviceDirect) {
            // Sent before the STOP check, so the device is told the HTTP request ended even after
            // the reader stopped; the write result is ignored.
            mBleDevice.writeCharacteristic(BLEConst.Profile.TAG_SERVICE_UUID,
                    BLEConst.Profile.END_HTTP_REQUEST_CHARACTERISTIC_UUID, new byte[]{'0'},
                    new BLEDevice.Callback() {
                        @Override
                        public void onResult(UUID characteristic, boolean isSuccess, byte[] writtenData) {
                            // do nothing
                        }
                    });
            if (mState != State.STOP) {
                // The entry is chosen by the network the server ran on; its host name becomes the
                // address the server reported.
                ConnectionInfo connectionInfo = mDeviceInfo.getConnectionInfo(
                        isDeviceDirect ? ConnectionInfo.ConnectionType.DEVICE_DIRECT : ConnectionInfo.ConnectionType.LOCAL_NETWORK);
                if (connectionInfo != null) {
                    connectionInfo.getNetwork().setHostName(ipAddress);
                }
                publishComplete(mDeviceInfo);
            }
        }

        @Override
        public void created(String httpURL, int socketPort, boolean isDeviceDirect) {
            // The server has opened its socket, so the device is now given the URL to call.
            writeURL(httpURL);
        }

        @Override
        public void error(HTTPServer.ErrorReason errorReason, int socketPort, boolean isDeviceDirect) {
            // Errors after stopScan are ignored so they cannot start another server or report
            // twice.
            if (mState == State.STOP) {
                return;
            }
            switch (errorReason) {
                case FAILED_TO_CREATE:
                    errorFailedToCreate(isDeviceDirect, socketPort);
                    break;
                case TIME_OUT:
                    errorTimeout(isDeviceDirect);
                    break;
                default:
                    break;
            }
        }

        private void errorFailedToCreate(boolean isDeviceDirect, int socketPort) {
            // The cast selects List.remove(Object), so the port value is removed and not the
            // element at that index; with ports 8080 and 8081, a failure on 8080 leaves 8081 for
            // the rerun.
            mPortList.remove((Integer) socketPort);
            if (mPortList.isEmpty()) {
                publishError(DeviceInfoReaderErrorCode.UNKNOWN);
            } else {
                runHTTPServer();
            }
        }

        private void errorTimeout(boolean isDeviceDirect) {
            // On the device's own network a timeout means the device is unreachable; on the local
            // network the handler may instead approve switching to direct Wi‑Fi.
            if (isDeviceDirect) {
                publishError(DeviceInfoReaderErrorCode.DEVICE_NOT_FOUND);
            } else {
                publishConfirm();
            }
        }
    };

    private void writeURL(String path) {
        if (path == null) {
            publishError(DeviceInfoReaderErrorCode.UNKNOWN);
        } else {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifIinfo = wifiManager.getConnectionInfo();

            // getIpAddress packs the address with its first octet in the lowest byte, so
            // 0x0164A8C0 becomes 192.168.100.1.
            int ip = wifIinfo.getIpAddress();
            String ipString = (ip & 0xFF) + "." +
                    ((ip >> 8) & 0xFF) + "." +
                    ((ip >> 16) & 0xFF) + "." +
                    (ip >> 24 & 0xFF);

            String url = "http://" + ipString + ":" + String.valueOf(mPortList.get(0)) + path;

            // Only the encrypted bytes are written to the URL characteristic, and the write result
            // is ignored.
            byte[] encryptWriteUrl = EncryptNative.encrypt(url.getBytes());
            mBleDevice.writeCharacteristic(BLEConst.Profile.TAG_SERVICE_UUID,
                    BLEConst.Profile.WRITE_URL_CHARACTERISTIC_UUID, encryptWriteUrl,
                    new BLEDevice.Callback() {
                        @Override
                        public void onResult(UUID characteristic, boolean isSuccess,
                                             byte[] writtenData) {
                            // do nothing
                        }
                    });
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    enum State {
        STOP, SCANNING, CONNECTING, CHANGING_WIFI
    }

    /**
     * Handed to the caller through confirm: resume switches to the device's direct Wi‑Fi, cancel
     * stops the reader.
     */
    private DeviceInfoReader.DeviceInfoReaderResumer mDeviceInfoReaderResumer = new DeviceInfoReaderResumer() {
        @Override
        public void resume() {
            changeToDirectWiFi();
        }

        @Override
        public void cancel() {
            stopScan();
        }
    };

    private void changeToDirectWiFi() {
        // A new DeviceConnection each time; it is kept so stopScan and the error path can restore
        // the earlier Wi‑Fi state.
        mDeviceConnection = new DeviceConnection(mDeviceInfo, mContext);
        boolean connect = mDeviceConnection.connect(DeviceConnection.ConnectionTargets.DEVICE_DIRECT, mConnectionHandler);

        if (!connect) {
            publishError(DeviceInfoReaderErrorCode.DEVICE_NOT_FOUND);
        } else {
            mState = State.CHANGING_WIFI;
        }
    }

    private DeviceConnection.ConnectionHandler mConnectionHandler = new DeviceConnection.ConnectionHandler() {

        @Override
        public void confirm(DeviceConnection.DeviceConnectionResumer resumer) {
            // The reader's own handler approves at once, since the caller already approved through
            // the reader's confirm.
            resumer.resume();
        }

        @Override
        public void complete(ConnectionInfo connectedTarget) {
            // Back to CONNECTING before rerunning, so stopScan no longer treats this as a Wi‑Fi
            // change; on the new network runHTTPServer finds the direct SSID and runs in
            // device-direct mode.
            mState = State.CONNECTING;
            runHTTPServer();
        }

        @Override
        public void error(DeviceConnection.ConnectionErrorCode error) {
            if (mDeviceConnection != null) {
                // The previous Wi‑Fi state is restored before the error is reported.
                mDeviceConnection.restoreWiFiCondition(null);
            }
            publishError(DeviceInfoReaderErrorCode.DEVICE_NOT_FOUND);
        }
    };

    private void runHTTPServer() {
        WifiManager wifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiInfo wifiInfo = WiFiUtil.getCurrentConnectedWifiInfo(wifiManager, connectivityManager);
        // Device-direct mode is chosen only when the current Wi‑Fi SSID equals the SSID listed for
        // the device's direct connection; with no Wi‑Fi connection the server runs for the local
        // network.
        boolean isDeviceDirect = false;
        if (wifiInfo != null) {
            ConnectionInfo connectionInfo = mDeviceInfo
                    .getConnectionInfo(ConnectionInfo.ConnectionType.DEVICE_DIRECT);
            WiFiInfo wiFiInfo = null;
            if (connectionInfo != null) {
                wiFiInfo = connectionInfo.getWiFi();
            }
            if (wiFiInfo != null
                    && WiFiUtil.equalsSSID(wifiInfo.getSSID(), wiFiInfo.getSSID())) {
                isDeviceDirect = true;
            }
        }
        // A random UUID path per run makes each URL distinct, so a request meant for an earlier
        // server does not match this one.
        String path = "/" + UUID.randomUUID().toString();
        HTTPServer server = new HTTPServer(isDeviceDirect, path, mPortList.get(0),
                SERVER_TIMEOUT, mHTTPServerResponseHandler);
        server.run();
    }

    private void publishComplete(DeviceInfo deviceInfo) {
        // Stopping first sets STOP, so callbacks that arrive after the handler is told are
        // dropped.
        stopScan();
        if (mHandler != null) {
            mHandler.complete(deviceInfo);
        }
    }

    private void publishError(DeviceInfoReaderErrorCode errorcode) {
        stopScan();
        if (mHandler != null) {
            mHandler.error(errorcode);
        }
    }

    private void publishConfirm() {
        // Unlike the other publish methods, the state is left as it is, so the flow can resume
        // through the resumer.
        if (mHandler != null) {
            mHandler.confirm(mDeviceInfoReaderResumer);
        }
    }

    /**
     * Set only by changeToDirectWiFi; it stays null until the first switch to direct Wi‑Fi, which
     * is why both users check it.
     */
    private DeviceConnection mDeviceConnection;
}
