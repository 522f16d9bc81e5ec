package com.velralio.mobilesdk;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

/**
 * This object wraps the Camera service object and expects to be the only one
 * talking to it. The implementation encapsulates the steps needed to take
 * preview-sized images, which are used for both preview and decoding.
 *
 */
final class CameraManager {
    /** String of class name */
    private static final String TAG = CameraManager.class.getSimpleName();
    /** Object of CameraAutoFocus class */
    private AutoFocusController mAutoFocusController;
    /** Object of camera */
    private Camera mCamera;
    /** Object of camera configuration manager */
    private final CameraConfigurationManager mConfigurationManager;
    /** for optimization */
    private Rect mFramingRect;
    /** for optimization */
    private Rect mFramingRectInPreview;
    /** Preview callback */
    private final PreviewCallback mPreviewCallback;
    /** Flag of previewing */
    private boolean mPreviewing;
    /** static CameraManager instance */
    private static CameraManager sCameraManager;
    /** application context */
    private final Context mContext;

    static CameraManager get() {
        return sCameraManager;
    }

    static void init(Context context) {
        if (sCameraManager == null) {
            sCameraManager = new CameraManager(context);
        }
    }

    /**
     * CameraManager constructor.
     *
     * @param context
     *            application context
     */
    private CameraManager(Context context) {
        super();

        mContext = context;
        mConfigurationManager = new CameraConfigurationManager(context);
        mPreviewCallback = new PreviewCallback(mConfigurationManager);
    }

    PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        // Null until the camera is open and the configuration has resolutions.
        if (rect == null) {
            return null;
        }
        // Crops the frame to the preview framing rect without mirroring; the rect must lie inside
        // width by height.
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
    }

    /**
     * Close the camera driver if still in use.
     */
    synchronized void closeDriver() {
        // Resetting the cached rects forces recalculation from new resolutions on the next open.
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
            // Make sure to clear these each time we close the camera, so that any
            // scanning rect
            // requested by intent is forgotten.
            mFramingRect = null;
            mFramingRectInPreview = null;
        }
    }

    /**
     * Calculates the framing rect of view finder
     *
     * @return Retangle according to the inside of screen
     */
    synchronized Rect getFramingRect() {
        if (mFramingRect == null) {
            if (mCamera == null) {
                return null;
            }
            Point screenResolution = mConfigurationManager.getScreenResolution();
            if (screenResolution == null) {
                // Called early, before init even finished
                return null;
            }
            int width = screenResolution.x;
            int height = screenResolution.y;
            // The framing rect is the whole screen, from (0,0) to the screen size.
            mFramingRect = new Rect(0, 0, width, height);
        }
        return mFramingRect;
    }

    /**
     * Calculates the framing rect which the UI should draw. This is the bitmap
     * in the scan line.
     *
     * @return {@link Rect} The rect to draw
     */
    synchronized Rect getFramingRectInPreview() {
        if (mFramingRectInPreview == null) {
            Rect rect = getFramingRect();
            if (rect == null) {
                return null;
            }
            Rect rectTemp = new Rect(rect);
            Point cameraResolution = mConfigurationManager.getCameraResolution();
            Point screenResolution = mConfigurationManager.getScreenResolution();
            if (cameraResolution == null || screenResolution == null) {
                // Called early, before init even finished
                return null;
            }

            // DecodeHandler turns a portrait frame into landscape before it crops, so the axes
            // swap only for a portrait camera resolution. Example: 1080x1920 screen with 1920x1080
            // camera: right 1080*1920/1080 = 1920, bottom 1920*1080/1920 = 1080.
            if (cameraResolution.x < cameraResolution.y) {
                // portrait frame, turned by DecodeHandler
                rectTemp.left = rectTemp.left * cameraResolution.y / screenResolution.x;
                rectTemp.right = rectTemp.right * cameraResolution.y / screenResolution.x;
                rectTemp.top = rectTemp.top * cameraResolution.x / screenResolution.y;
                rectTemp.bottom = rectTemp.bottom * cameraResolution.x / screenResolution.y;
            } else {
                // landscape frame, cropped as it is
                rectTemp.left = rectTemp.left * cameraResolution.x / screenResolution.x;
                rectTemp.right = rectTemp.right * cameraResolution.x / screenResolution.x;
                rectTemp.top = rectTemp.top * cameraResolution.y / screenResolution.y;
                rectTemp.bottom = rectTemp.bottom * cameraResolution.y / screenResolution.y;
            }
            mFramingRectInPreview = rectTemp;
        }
        return mFramingRectInPreview;
    }

    /**
     * Opens the camera driver and initializes the hardware parameters.
     *
     * @param holder
     *            see {@link SurfaceHolder}
     * @throws Exception
     *             If the camera cannot be opened or the preview display cannot be set
     */
    synchronized void openDriver(SurfaceHolder holder) throws Exception {
        if (mCamera == null) {
            // check if there is more than one camera or not
            if (Camera.getNumberOfCameras() == 1) {
                // With one camera it is opened by index, since the no-argument open only returns a
                // back-facing camera.
                mCamera = Camera.open(0);
            } else {
                // May return null when there is no back-facing camera; the next line would then
                // throw.
                mCamera = Camera.open();
            }
        }
        // Runs even if the camera was already open, so reopening with a new holder rebinds the
        // preview.
        mCamera.setPreviewDisplay(holder);
        mConfigurationManager.initFromCameraParameters(mCamera);
        mConfigurationManager.setDesiredCameraParameters(mCamera);
    }

    /**
     * Requests camera preview frame
     *
     * @param handler
     *            see {@link Handler}
     * @param message
     *            message id to send with the preview frame
     */
    synchronized void requestPreviewFrame(Handler handler, int message) {
        if (mCamera != null) {
            mPreviewCallback.setHandler(handler, message);
            // One-shot, so a new frame needs another request after each delivery.
            mCamera.setOneShotPreviewCallback(mPreviewCallback);
        }
    }

    /**
     * Starts camera Preview and notifies Auto Focus callback handler.
     */
    synchronized void startPreview() {
        if (mCamera != null && !mPreviewing) {
            mCamera.startPreview();
            mPreviewing = true;
            // A new controller is made per preview start; stopPreview stops and drops it.
            mAutoFocusController = new AutoFocusController(mContext, mCamera);
        }
    }

    /**
     * Stops camera Preview and notifies Auto Focus callback handler.
     */
    synchronized void stopPreview() {
        if (mAutoFocusController != null) {
            mAutoFocusController.stop();
            mAutoFocusController = null;
        }
        // Non-short-circuit &, but both operands are plain checks, so the result matches &&.
        if (mCamera != null & mPreviewing) {
            mCamera.stopPreview();
            // Clearing the handler stops any late preview frame from being delivered.
            mPreviewCallback.setHandler(null, 0);
            mPreviewing = false;
        }
    }

    /**
     * Checks if the hardware has a camera of the given facingType.
     *
     * @param facingType Camera's facing
     *
     * @return true if hardware has a camera of the given facingType
     */
    static synchronized boolean hasCamera(int facingType) {
        // Static synchronized locks the class, not the instance lock used by the other methods.
        final int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (facingType == info.facing) {
                return true;
            }
        }
        return false;
    }
}
