package com.velralio.mobilesdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.WindowManager;

import java.util.List;

/**
 * Reads the screen size and sets the camera's preview size and format.
 */
final class CameraConfigurationManager {
    /** application context */
    private final Context mContext;
    /** Screen size in pixels */
    private Point mScreenResolution;
    /** Preview size chosen in initFromCameraParameters */
    private Point mPreviewSize;
    /** Preview size that is actually set */
    private Point mCameraResolution;

    CameraConfigurationManager(Context context) {
        mContext = context;
    }

    /**
     * Reads the screen size, and chooses the largest supported preview size that has no more
     * pixels than the screen. With none of them, the camera's current preview size is kept.
     *
     * @param camera
     *            the opened camera
     */
    void initFromCameraParameters(Camera camera) {
        // Must run before setDesiredCameraParameters, which reads mPreviewSize.
        WindowManager manager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Point screenResolution = new Point();
        manager.getDefaultDisplay().getSize(screenResolution);
        mScreenResolution = screenResolution;

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size current = parameters.getPreviewSize();
        // Kept when no supported size fits the screen or the list is null.
        Point previewSize = new Point(current.width, current.height);
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            int bestArea = 0;
            for (Camera.Size size : sizes) {
                int area = size.width * size.height;
                // Only pixel count is compared, not shape or orientation. For a 1080 x 1920 screen
                // (2,073,600 pixels), 1920 x 1080 fits but 2560 x 1440 does not. Equal areas keep
                // the first size listed.
                if (area > bestArea && area <= screenResolution.x * screenResolution.y) {
                    bestArea = area;
                    previewSize = new Point(size.width, size.height);
                }
            }
        }
        mPreviewSize = previewSize;
    }

    /**
     * Sets the chosen preview size and the NV21 format, then reads back the preview size that the
     * camera took as the camera resolution.
     *
     * @param camera
     *            the opened camera
     */
    void setDesiredCameraParameters(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(mPreviewSize.x, mPreviewSize.y);
        // NV21 starts with the full luminance plane, which PlanarYUVLuminanceSource reads.
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);

        // Frames are measured by what the camera reports here, and PreviewCallback passes that on
        // as their width and height.
        Camera.Size size = camera.getParameters().getPreviewSize();
        mCameraResolution = new Point(size.width, size.height);
    }

    Point getScreenResolution() {
        return mScreenResolution;
    }

    Point getCameraResolution() {
        // Null until setDesiredCameraParameters has run; PreviewCallback drops frames until then.
        return mCameraResolution;
    }
}
