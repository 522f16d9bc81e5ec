package com.velralio.mobilesdk;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;

/**
 * Hands each preview frame to the handler that asked for it.
 */
final class PreviewCallback implements Camera.PreviewCallback {
    /** Object of camera configuration manager */
    private final CameraConfigurationManager mConfigurationManager;
    /** Handler that gets the frames; null drops them */
    private Handler mPreviewHandler;
    /** Message id of the frames */
    private int mPreviewMessage;

    PreviewCallback(CameraConfigurationManager configurationManager) {
        mConfigurationManager = configurationManager;
    }

    /**
     * Passing a null handler stops delivery; frames are dropped from then on.
     */
    void setHandler(Handler previewHandler, int previewMessage) {
        mPreviewHandler = previewHandler;
        mPreviewMessage = previewMessage;
    }

    /**
     * Sends the frame as message mPreviewMessage: arg1 is the width, arg2 the height and obj the
     * NV21 bytes.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Point cameraResolution = mConfigurationManager.getCameraResolution();
        // Read once into a local, so a setHandler call in between cannot change it after the null
        // check.
        Handler previewHandler = mPreviewHandler;
        // Frames that arrive before the camera resolution is known are dropped.
        if (previewHandler != null && cameraResolution != null) {
            previewHandler.obtainMessage(mPreviewMessage, cameraResolution.x, cameraResolution.y, data).sendToTarget();
        }
    }
}
