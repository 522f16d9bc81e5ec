package com.velralio.mobilesdk;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;

/**
 * Focuses the camera again and again while the preview runs: it starts when it is made, and each
 * focus is followed by the next one after an interval, until stop().
 */
final class AutoFocusController implements Camera.AutoFocusCallback {
    /** Time between the end of one focus and the start of the next */
    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;
    /** Object of camera */
    private final Camera mCamera;
    /** Handler of the main thread, which runs the next focus */
    private final Handler mHandler;
    /** Flag of stopped */
    private boolean mStopped;

    /**
     * A single runnable object, so that removeCallbacks in stop() can withdraw a pending focus.
     */
    private final Runnable mFocusRunnable = new Runnable() {
        @Override
        public void run() {
            focus();
        }
    };

    AutoFocusController(Context context, Camera camera) {
        mCamera = camera;
        // Uses the main looper, so each next focus runs on the main thread whatever thread the
        // callback arrives on.
        mHandler = new Handler(context.getMainLooper());
        focus();
    }

    /**
     * Synchronized with stop(), so once stopped no new focus starts.
     */
    private synchronized void focus() {
        if (!mStopped) {
            try {
                mCamera.autoFocus(this);
            } catch (RuntimeException e) {
                // The camera refused to focus; the preview goes on without it.
            }
        }
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        if (!mStopped) {
            // The next focus is scheduled only after this one ends, so two focuses never overlap.
            mHandler.postDelayed(mFocusRunnable, AUTO_FOCUS_INTERVAL_MS);
        }
    }

    /**
     * After stop() the controller cannot restart; a new one must be made.
     */
    synchronized void stop() {
        mStopped = true;
        mHandler.removeCallbacks(mFocusRunnable);
        mCamera.cancelAutoFocus();
    }
}
