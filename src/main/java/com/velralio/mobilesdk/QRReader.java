/*
 * Scans QR codes with the device camera and turns the decoded text into a DeviceInfo that is
 * passed to a DeviceInfoReaderHandler. A constructor registers the reader with its host activity,
 * whose onResume, onPause and configuration changes call init and terminate. init opens the camera
 * at once if the preview surface exists, or else waits for the surface callback. The scan state
 * links startScan to camera readiness: a scan asked for before the camera is open is marked
 * REQUESTED and started by initCamera. Decode results arrive through mDecodeCompleteHandler,
 * become raw bytes, are parsed by QRAndBLEDataParser, and are reported through publishComplete or
 * publishError.
 */
package com.velralio.mobilesdk;

import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.EnumSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class reads device information from QRcode.
 */
public class QRReader implements DeviceInfoReader {
    
    /**
     * Scan state
     */
    enum ScanState {
        STOPPED,    // Scanning is stopped.
        REQUESTED,  // Scanning is requested.
        STARTED,    // Scanning is started.
    }

    private static final String ILLEGAL_ACTIVITY_MESSAGE = "'activity' must not be null.";
    private static final String ILLEGAL_HANDLER_MESSAGE = "'handler' must not be null.";
    
    /**
     * Caller's handler, stored by startScan and read by publishComplete and publishError.
     */
    private DeviceInfoReaderHandler mHandler;
    private QRReaderHandler mQRReaderHandler;
    private QRActivityInterface mActivity;
    /**
     * True between surfaceCreated and surfaceDestroyed; it decides whether init can open the
     * camera directly and whether terminate removes the surface callback.
     */
    private boolean mHasSurface = false;
    /**
     * volatile, so a state written on one thread is seen by reads on another.
     */
    private volatile ScanState mScanState = ScanState.STOPPED;

    /**
     * @param activity {@link QRActivity} object for QR code reading
     */
    public QRReader(QRActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException(ILLEGAL_ACTIVITY_MESSAGE);
        }
        
        mActivity = activity;
        activity.setQRReader(this);

        CameraManager.init(activity.getApplicationContext());
    }

    /**
     * @param activity {@link QRAppCompatActivity} object for QR code reading
     */
    public QRReader(QRAppCompatActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException(ILLEGAL_ACTIVITY_MESSAGE);
        }

        mActivity = activity;
        activity.setQRReader(this);

        CameraManager.init(activity.getApplicationContext());
    }

    /**
     * @param activity {@link QRFragmentActivity} object for QR code reading
     */
    public QRReader(QRFragmentActivity activity) {
        if (activity == null) {
            throw new IllegalArgumentException(ILLEGAL_ACTIVITY_MESSAGE);
        }

        mActivity = activity;
        activity.setQRReader(this);

        CameraManager.init(activity.getApplicationContext());
    }


    /**
     * Start to scan device information.
     * 
     * @param handler handler for notice completion/error.
     * @return if invoking start scan succeeds true, otherwise false .
     */
    @Override
    public boolean startScan(DeviceInfoReaderHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException(ILLEGAL_HANDLER_MESSAGE);
        }
        // With neither a back nor a front camera, the error goes to the handler but true is still
        // returned, so the return value alone does not show the failure.
        if (!CameraManager.hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK)
                && !CameraManager.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                handler.error(DeviceInfoReaderErrorCode.UNSUPPORTED_MOBILE);
                return true;
        }

        // mQRReaderHandler exists only while the camera is open, so a non-null value means frames
        // can be requested now. After a result arrives, mScanState stays STARTED, so another
        // startScan returns false until stopScan or terminate changes the state.
        if (mQRReaderHandler != null && mScanState != ScanState.STARTED) {
            mHandler = handler;
            mQRReaderHandler.startPreviewAndDecode();
            mScanState = ScanState.STARTED;
        } else if(mQRReaderHandler != null && mScanState == ScanState.STARTED) {
            // A second start while already scanning is refused, and the first handler keeps the
            // results.
            return false;
        } else {
            // The camera is not ready yet, so the handler is kept and REQUESTED makes initCamera
            // start decoding once the camera opens.
            mHandler = handler;
            mScanState = ScanState.REQUESTED;
        }
        
        return true;
    }
    
    /**
     * Stop the scanning.
     */
    @Override
    public void stopScan() {
        // Setting STOPPED before terminate keeps terminate from turning the state into REQUESTED,
        // so a later init does not restart scanning.
        mScanState = ScanState.STOPPED;
        terminate();
    }

    /*package*/ void init() {
        SurfaceView myView = mActivity.getSurfaceView();        
        SurfaceHolder surfaceHolder = myView.getHolder();

        if (mHasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(mSurfaceHolderCallback);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    /*package*/ void terminate() {
        // A running scan drops to REQUESTED so that the next init, such as one from onResume,
        // restarts it; a STOPPED scan stays stopped.
        if (mScanState == ScanState.STARTED) {
            mScanState = ScanState.REQUESTED;
        }
        terminateCamera();

        // While the surface is alive, the callback stays installed, so surfaceDestroyed can still
        // clear mHasSurface.
        if (!mHasSurface) {
            SurfaceView myView = mActivity.getSurfaceView();
            SurfaceHolder surfaceHolder = myView.getHolder();
            surfaceHolder.removeCallback(mSurfaceHolderCallback);
        }
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
        } catch (Exception ioe) {
            // A scan waiting for the camera ends with an error, so its handler is not left
            // waiting.
            if (mScanState == ScanState.REQUESTED) {
                mScanState = ScanState.STOPPED;
                publishError(DeviceInfoReaderErrorCode.UNKNOWN);
            }
            return;
        }
        // terminateCamera nulls this field, so each time the camera reopens a new handler is
        // built, and its constructor starts the decode thread and the camera preview.
        if (mQRReaderHandler == null) {
            Collection<BarcodeFormat> decodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);
            // The decode callback below uses the same charset to turn result text back into bytes;
            // ISO-8859-1 maps each character from 0 to 255 to exactly one byte.
            String CHARACTER_SET = "ISO-8859-1";
            mQRReaderHandler = new QRReaderHandler(mDecodeCompleteHandler, decodeFormats, CHARACTER_SET);
        }
        
        // A scan requested before the camera was ready starts here; in the STOPPED state the
        // camera opens without decoding.
        if (mScanState == ScanState.REQUESTED) {
            mQRReaderHandler.startPreviewAndDecode();
            mScanState = ScanState.STARTED;
        }
    }

    private void terminateCamera() {
        if (mQRReaderHandler != null) {
            mQRReaderHandler.quitSynchronously();
            mQRReaderHandler = null;
        }
        CameraManager.get().closeDriver();
    }

    private DeviceInfoParser.ParseHandler mParseHandler = new DeviceInfoParser.ParseHandler() {
        @Override
        public void complete(DeviceInfo info) {
            publishComplete(info);
        }

        @Override
        public void error(DeviceInfoParser.ParseErrorCode code) {
            // Parser error codes are translated through mErrorMap into reader error codes before
            // they reach the caller.
            publishError(mErrorMap.get(code));
        }
    };

    private QRReaderHandler.DecodeCompleteHandler mDecodeCompleteHandler = new QRReaderHandler.DecodeCompleteHandler() {
        @Override
        public void complete(Result result) {
            String encorde = "ISO-8859-1";
            DeviceInfoRawData raw;
            try {
                byte[] byteResult;
                // Matches http or https text that contains exactly one '?' and captures everything
                // after it; for example, text ending in ?QUJD captures QUJD, which decodes to the
                // three bytes of ABC.
                Pattern p = Pattern.compile("^(?:http|https)://[^\\?]+\\?([^\\?]+)$");
                Matcher m = p.matcher(result.getText());
                if (m.find()) {
            	    // URL-safe Base64 without line wrapping; malformed input throws
            	    // IllegalArgumentException, which the catch reports as INVALID_FORMAT.
            	    byteResult = Base64.decode(m.group(1).getBytes("ISO-8859-1"), Base64.URL_SAFE | Base64.NO_WRAP);
                } else {
                    // Text that is not such a URL is itself the payload, turned back into bytes at
                    // one byte per character.
                    byteResult = result.getText().getBytes("ISO-8859-1");
                }
            	raw = new DeviceInfoRawData(byteResult, Charset.forName(encorde));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
                publishError(DeviceInfoReaderErrorCode.INVALID_FORMAT);
                return;
            }
            // The parser reports through mParseHandler, which forwards to publishComplete or
            // publishError.
            QRAndBLEDataParser parser = new QRAndBLEDataParser(mParseHandler, raw);
            parser.parse();
        }
    };

    private void publishComplete(DeviceInfo info) {
        // mHandler stays null until startScan stores one; until then, results are dropped.
        if (mHandler != null) {
            mHandler.complete(info);
        }
    }

    private void publishError(DeviceInfoReaderErrorCode code) {
        if (mHandler != null) {
            mHandler.error(code);
        }
    }

    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The flag keeps the camera from being opened twice if surfaceCreated fires while a
            // surface is already recorded.
            if (!mHasSurface) {
                mHasSurface = true;
                initCamera(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clearing the flag makes the next init wait for surfaceCreated instead of opening the
            // camera on a surface that is gone.
            mHasSurface = false;
        }
    };

}
