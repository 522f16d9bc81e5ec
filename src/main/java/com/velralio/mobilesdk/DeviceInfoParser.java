package com.velralio.mobilesdk;

import android.os.Handler;
import android.os.Looper;

/**
 * Parser data
 */
abstract class DeviceInfoParser {
    enum ParseErrorCode {
        UNKNOWN,
        INVALID_FORMAT,
        OLD_VERSION,
        FUTURE_VERSION,
        UNSUPPORTED_DEVICE,
    }

    /**
     * The interface to get the result of parse result
     */
    interface ParseHandler {
        void complete(DeviceInfo deviceInfo);

        void error(ParseErrorCode errorCode);
    }

    private ParseHandler mHandler;
    protected DeviceInfoRawData mReadData;

    DeviceInfoParser(ParseHandler handler, DeviceInfoRawData readData) {
        mHandler = handler;
        mReadData = readData;
    }

    abstract void parse();


    /**
     * publish complete to the handler on the main thread
     * @param deviceInfo : the device which has been parsed
     */
    void publishComplete(final DeviceInfo deviceInfo) {
        // Results are always posted to the main looper, so handlers run on the UI thread whatever
        // thread parse() ran on.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null handler makes publishing a no-op, since the check runs at delivery time.
                if (mHandler != null) {
                    mHandler.complete(deviceInfo);
                }
            }
        });
    }

    /**
     * publish error to the handler on the main thread
     * @param errorCode : error code which was observed when parsed data
     */
    void publishError(final ParseErrorCode errorCode) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mHandler != null) {
                    mHandler.error(errorCode);
                }
            }
        });
    }
}
