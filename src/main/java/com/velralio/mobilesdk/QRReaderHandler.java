package com.velralio.mobilesdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collection;

/**
 * This class handles the QRCode.
 * Its also manages the difference modes and state of the scanner.
 */
class QRReaderHandler extends Handler {

    private static final String TAG = QRReaderHandler.class.getSimpleName();

    /*
    * Handler id
    */
    enum Id {
        DECODE, QUIT,
        DECODE_SUCCEEDED, DECODE_FAILED,
        UNKNOWN,
        ;
        /**
         * Turns a Message.what back into an Id; values outside the enum become UNKNOWN and are
         * ignored by handleMessage.
         */
        static Id ordinalOf(int ordinal) {
            for (Id id : Id.values()){
                if ( id.ordinal() == ordinal) {
                    return id;
                }
            } 
            return UNKNOWN;
        }
    }
    
    /*
    * The Scanner state
    */
    private enum State {
        PREVIEW, // Just the preview
        SUCCESS, // Success
        DONE, // Done
    }

    private final DecodeCompleteHandler mDecodeCompleteHandler;
    private final DecodeThread mDecodeThread;
    private State mState;
    

    /**
     * Interface for decoding completed
     */
    interface DecodeCompleteHandler {
        void complete(Result result);
    }

    QRReaderHandler(DecodeCompleteHandler decodeCompleteHandler,
            Collection<BarcodeFormat> decodeFormats, String characterSet) {
        mDecodeCompleteHandler = decodeCompleteHandler;
        mDecodeThread = new DecodeThread(this, decodeFormats, characterSet, null);
        mDecodeThread.start();
        // Starts in SUCCESS so that the first startPreviewAndDecode is allowed to request a frame.
        mState = State.SUCCESS;

        // Start ourselves capturing previews and decoding.
        CameraManager.get().startPreview();
    }

    @Override
    public void handleMessage(Message message) {
        Id id = Id.ordinalOf(message.what);
        switch (id) {
            case DECODE_SUCCEEDED:
                Log.i(TAG, "Got decode succeeded message");
                mState = State.SUCCESS;
                // The state stays SUCCESS after this, so no new frame is requested until
                // startPreviewAndDecode is called again.
                mDecodeCompleteHandler.complete((Result) message.obj);
                break;
            case DECODE_FAILED:
                // We're decoding as fast as possible, so when one decode fails, start another.
                mState = State.PREVIEW;
                // Each failed frame asks for exactly one more frame, which keeps a single decode
                // in flight.
                CameraManager.get().requestPreviewFrame(mDecodeThread.getHandler(), Id.DECODE.ordinal());
                break;
            default:
                break;
        }
    }

    void quitSynchronously() {
        // Set first so that startPreviewAndDecode does nothing once quitting has begun.
        mState = State.DONE;
        CameraManager.get().stopPreview();
        Message quit = Message.obtain(mDecodeThread.getHandler(), Id.QUIT.ordinal());
        quit.sendToTarget();
        try {
            // Wait at most half a second; should be enough time, and onPause() will timeout quickly
            mDecodeThread.join(500L);
        } catch (InterruptedException e) {
            // continue
        }

        // Drops results the decode thread posted before it stopped, so none reach the completion
        // handler after quit.
        removeMessages(Id.DECODE_SUCCEEDED.ordinal());
        removeMessages(Id.DECODE_FAILED.ordinal());
    }

    void startPreviewAndDecode() {
        // Only starts from SUCCESS, so repeated calls while a frame is in flight do not queue
        // extra decodes.
        if (mState == State.SUCCESS) {
            mState = State.PREVIEW;
            CameraManager.get().requestPreviewFrame(mDecodeThread.getHandler(), Id.DECODE.ordinal());
        }
    }
}
