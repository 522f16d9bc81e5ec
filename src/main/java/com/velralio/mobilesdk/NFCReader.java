package com.velralio.mobilesdk;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;
import java.util.EnumMap;

/**
 * The class used to read the data from NFC tag.
 * <p>
 * You need to use this class in the following steps:
 * <ol>
 * <li>Create an instance of {@link NFCReader}</li>
 * <li>Invoke {@code startScan()}.</li>
 * <li>Invoke {@code stopScan()}.</li>
 * </ol>
 * <p>
 * <p>
 * If you want to get the data by scanning NFC tag, use {@link DeviceInfoReader.DeviceInfoReaderHandler}.
 * {@code startScan()} returns whether the scan request is accepted.
 * If you succeed in parsing NFC tag data, the callback method {@code DeviceInfoReaderHandler.complete()} is invoked.
 * {@code DeviceInfoReaderHandler.error()} is invoked with error information if the following case is occurred:
 * <ul>
 * <li>Unsupported NFC tag is scanned.</li>
 * <li>Failed to read the data due to some errors.</li>
 * <li>Failed to parse the data.</li>
 * <li>The data parsed from read NFC tag is invalid.</li>
 * </ul>
 */

public class NFCReader extends NFCDetector implements DeviceInfoReader {

    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";

    private ReaderState mState = ReaderState.STOPPED;

    private DeviceInfoReaderHandler mHandler;

    /**
     * Create an instance of {@link NFCReader} in {@link NFCActivity}.<br>
     *
     * @param activity the {@link NFCActivity} instance which this class
     * @throws IllegalArgumentException if null is set in the parameter
     */
    public NFCReader(NFCActivity activity) throws IllegalArgumentException {
        // A null activity throws from the super constructor before setReader is reached, which is
        // what the documented IllegalArgumentException relies on.
        super(activity);
        // Registers this reader with the activity so the activity can hand NFC intents to parse().
        activity.setReader(this);
    }

    /**
     * Create an instance of {@link NFCReader} in {@link NFCAppCompatActivity}.<br>
     * This constructor should be used if subclasses of {@link NFCAppCompatActivity} are used.
     *
     * @param activity the instance which this class
     * @throws IllegalArgumentException if null is set in the parameter
     */
    public NFCReader(NFCAppCompatActivity activity) throws IllegalArgumentException {
        super(activity);
        activity.setReader(this);
    }

    /**
     * Create an instance of {@link NFCReader} in {@link NFCFragmentActivity}.<br>
     *
     * @param activity the {@link NFCFragmentActivity} instance which this class
     * @throws IllegalArgumentException if null is set in the parameter
     */
    public NFCReader(NFCFragmentActivity activity) throws IllegalArgumentException {
        super(activity);
        activity.setReader(this);
    }

    /**
     * Start scanning NFC tag.
     *
     * @param handler the handler which will receive the result of scanning
     * @return true: accepted, false: failed to accept
     * @throws IllegalArgumentException if null is set in 'handler'
     */
    @Override
    public boolean startScan(DeviceInfoReader.DeviceInfoReaderHandler handler) {
        // Both "not supported" and "disabled" still return true: the request counts as accepted
        // and the outcome arrives through handler.error instead.
        boolean result = true;
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }
        if (!isNFCSupported()) {
            handler.error(DeviceInfoReader.DeviceInfoReaderErrorCode.UNSUPPORTED_MOBILE);
        } else if (!isNFCEnabled()) {
            handler.error(DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_MOBILE_SETTING);
        } else if (mState != ReaderState.STOPPED) {
            result = false;
        } else if (!enableForegroundDispatch()) {
            result = false;
        } else {
            mHandler = handler;
            mState = ReaderState.STARTED;
        }
        return result;
    }

    /**
     * Stop scanning NFC tag.
     */
    @Override
    public void stopScan() {
        // The state becomes STOPPED even if dispatch was never enabled, so stopScan is harmless to
        // call repeatedly; mHandler is kept, so a later parse still reports to it.
        disableForegroundDispatch();
        mState = ReaderState.STOPPED;
    }

    /**
     * Read and parse data from NFC tag.
     *
     * @param intent the received intent from NFC tag
     */
    void parse(Intent intent) {
        // Returns null unless the intent is ACTION_NDEF_DISCOVERED on a tag whose NDEF type is in
        // SUPPORT_FORUM_TYPES and that carries messages.
        NdefMessage[] ndefMessages = NFCUtil.getNdefMessages(intent, SUPPORT_FORUM_TYPES);
        if (ndefMessages == null) {
            publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
        } else {
            ArrayList<NdefRecord[]> ndefRecordsList = NFCUtil.getNdefRecordsList(ndefMessages);
            if (ndefRecordsList == null) {
                publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
            } else {
                // Only the first record of the first message is used, and only when it is an NFC
                // Forum text record; anything else gives null.
                DeviceInfoRawData readData = NFCUtil.getNfcReadData(ndefRecordsList);
                if (readData == null) {
                    publishError(DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
                } else {
                    // The parser reports through mParseHandler, which forwards to the handler
                    // passed to startScan.
                    NFCDataParser parser = new NFCDataParser(mParseHandler, readData);
                    parser.parse();
                }
            }
        }
    }

    private DeviceInfoParser.ParseHandler mParseHandler = new DeviceInfoParser.ParseHandler() {
        public void complete(DeviceInfo deviceInfo) {
            publishComplete(deviceInfo);
        }

        public void error(DeviceInfoParser.ParseErrorCode errorCode) {
            // Each parse error code maps to the reader error code of the same name; the map is
            // rebuilt on every call.
            EnumMap<DeviceInfoParser.ParseErrorCode, DeviceInfoReader.DeviceInfoReaderErrorCode> map = new EnumMap<DeviceInfoParser.ParseErrorCode, DeviceInfoReader.DeviceInfoReaderErrorCode>(
                    DeviceInfoParser.ParseErrorCode.class) {
                {
                    put(DeviceInfoParser.ParseErrorCode.INVALID_FORMAT, DeviceInfoReader.DeviceInfoReaderErrorCode.INVALID_FORMAT);
                    put(DeviceInfoParser.ParseErrorCode.FUTURE_VERSION, DeviceInfoReader.DeviceInfoReaderErrorCode.FUTURE_VERSION);
                    put(DeviceInfoParser.ParseErrorCode.UNSUPPORTED_DEVICE, DeviceInfoReader.DeviceInfoReaderErrorCode.UNSUPPORTED_DEVICE);
                    put(DeviceInfoParser.ParseErrorCode.UNKNOWN, DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN);
                }
            };
            DeviceInfoReader.DeviceInfoReaderErrorCode error = map.get(errorCode);
            // Any parse code absent from the map, including null, is reported as UNKNOWN.
            if (error == null) {
                error = DeviceInfoReader.DeviceInfoReaderErrorCode.UNKNOWN;
            }
            publishError(error);
        }
    };

    /**
     * Results are dropped silently when no scan was ever started, since mHandler is then null.
     */
    private void publishComplete(DeviceInfo deviceInfo) {
        if (mHandler != null) {
            mHandler.complete(deviceInfo);
        }
    }

    private void publishError(DeviceInfoReader.DeviceInfoReaderErrorCode errorCode) {
        if (mHandler != null) {
            mHandler.error(errorCode);
        }
    }

    enum ReaderState {
        STOPPED, STARTED,
    }

}
