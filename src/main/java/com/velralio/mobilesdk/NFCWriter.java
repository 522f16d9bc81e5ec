package com.velralio.mobilesdk;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;

import java.io.IOException;

/**
 * The class to write data to NFC tag.
 * <p>
 * You need to use this class in the following steps:
 * <ol>
 * <li>Create an instance of {@link NFCWriter}</li>
 * <li>Invoke {@code startWrite()}.</li>
 * <li>Invoke {@code stopWrite()}.</li>
 * </ol>
 * <p>
 * <p>
 * If you want to write the data to NFC tag, use {@link NFCWriter.NFCWriterHandler}.
 * {@code startWrite()} returns whether the write request is accepted.
 * If you succeed in writing NFC tag, the callback method {@code NFCWriterHandler.complete()} is invoked.
 * <p>
 * {@code NFCWriterHandler.error()} is invoked with error information if the following case is occurred:
 * <ul>
 * <li>Unsupported NFC tag is scanned. </li>
 * <li>Failed to write the data due to some errors. </li>
 * </ul>
 * </p>
 */

public class NFCWriter extends NFCDetector {

    private WriterState mState = WriterState.STOPPED;

    private NFCWriterHandler mHandler;

    private byte[] mWriteData;

    /**
     * Create an instance of {@link NFCWriter} in {@link NFCActivity}.<br>
     *
     * @param activity the {@link NFCActivity} instance which this class
     * @throws IllegalArgumentException if null is set in the parameter
     */
    public NFCWriter(NFCActivity activity) {
        super(activity);
        activity.setWriter(this);
    }

    /**
     * Create an instance of {@link NFCWriter} in {@link NFCAppCompatActivity}.<br>
     * This constructor should be used if subclasses of {@link NFCAppCompatActivity} are used.
     *
     * @param activity the instance which this class
     * @throws IllegalArgumentException if null is set in the parameter
     */
    public NFCWriter(NFCAppCompatActivity activity) {
        super(activity);
        activity.setWriter(this);
    }

    /**
     * Create an instance of {@link NFCWriter} in {@link NFCFragmentActivity}.<br>
     *
     * @param activity the {@link NFCFragmentActivity} instance which this class
     * @throws IllegalArgumentException if null is set in the parameter
     */
    public NFCWriter(NFCFragmentActivity activity) {
        super(activity);
        activity.setWriter(this);
    }

    /**
     * Write the data encrypted from the specified {@link DeviceInfo} to NFC tag.
     *
     * @param deviceInfo the {@link DeviceInfo}
     * @param handler    the handler which will receive the result of writing
     * @return true: accepted, false: failed to accept
     */
    public boolean startWrite(DeviceInfo deviceInfo, NFCWriterHandler handler) {
        // A null handler returns false instead of throwing, unlike NFCReader.startScan.
        boolean result = false;
        if (handler == null) {
            return result;
        }
        if (!isNFCSupported()) {
            handler.error(NFCWriterErrorCode.UNSUPPORTED_MOBILE);
            // Unsupported or disabled NFC still counts as accepted, with the error already sent to
            // the handler.
            result = true;
        } else if (!isNFCEnabled()) {
            handler.error(NFCWriterErrorCode.INVALID_MOBILE_SETTING);
            result = true;
        } else if (mState != WriterState.STOPPED || !enableForegroundDispatch()) {
            //do nothing
        } else {
            // If encryption yields null, the start fails and foreground dispatch, already enabled
            // above, is turned off again.
            mWriteData = EncryptedDataCreator.createForNFC(deviceInfo);
            if (mWriteData != null) {
                mHandler = handler;
                mState = WriterState.STARTED;
                result = true;
            } else {
                disableForegroundDispatch();
            }
        }
        return result;
    }

    /**
     * Stop writing.
     */
    public void stopWrite() {
        // mWriteData and mHandler are kept, so a tag seen after stopping can still be written with
        // the last data.
        disableForegroundDispatch();
        mState = WriterState.STOPPED;
    }

    /**
     * Write NFC tag.
     *
     * @param intent the received intent from NFC tag
     */
    void writeToTag(Intent intent) {
        // The message is built before the checks so its encoded size can be compared with the tag
        // capacity.
        NdefMessage ndefMessage = NFCUtil.createNdefMessageOfTextRecord(mWriteData);
        Ndef ndef = NFCUtil.getNdef(intent);
        if (ndef == null) {
            publishError(NFCWriterErrorCode.UNKNOWN);
        } else if (ndef.getMaxSize() < ndefMessage.toByteArray().length) {
            publishError(NFCWriterErrorCode.TAG_CAPACITY_LACK);
        } else if (!NFCUtil.isSupportedForumType(ndef, SUPPORT_FORUM_TYPES)) {
            publishError(NFCWriterErrorCode.UNSUPPORTED_TAG);
        } else {
            // On NfcA tags classified as TYPE_B_F, the FeliCa-side checksum is written through
            // IsoDep before the NDEF write; its boolean result is ignored.
            if (NFCUtil.getNfcA(intent) != null) {
                NFCUtil.NFCTagType machineType = NFCUtil.getPhysicalTagType(intent);
                if (machineType == NFCUtil.NFCTagType.TYPE_B_F) {
                    if (NFCUtil.getIsoDep(intent) != null) {
                        NFCUtil.writeTypeFCheckSumAsTypeB(NFCUtil.getTag(intent), (short) ndefMessage.toByteArray().length);
                    }
                }
            }
            try {
                ndef.connect();
                ndef.writeNdefMessage(ndefMessage);
            } catch (FormatException | IOException e) {
                e.printStackTrace();
                publishError(NFCWriterErrorCode.UNKNOWN);
                return;
            } finally {
                try {
                    ndef.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            publishComplete();
        }
    }

    private void publishComplete() {
        if (mHandler != null) {
            mHandler.complete();
        }
    }

    private void publishError(NFCWriterErrorCode errorCode) {
        if (mHandler != null) {
            mHandler.error(errorCode);
        }
    }

    enum WriterState {
        STOPPED, STARTED,
    }

    /**
     * The enum to indicate error cause.
     */
    public enum NFCWriterErrorCode {
        /**
         * The NFC writing is failed because mobile is unsupported.
         */
        UNSUPPORTED_MOBILE,
        /**
         * The NFC writing is failed because mobile is disabled by user setting.
         */
        INVALID_MOBILE_SETTING,
        /**
         * The NFC writing is failed because the NFC tag is unsupported.
         */
        UNSUPPORTED_TAG,
        /**
         * The NFC writing is failed because of lack of memory size in the NFC tag.
         */
        TAG_CAPACITY_LACK,
        /**
         * The NFC writing is failed due to unknown cause.
         */
        UNKNOWN;
    }

    /**
     * Callback interface to be invoked when data is written to NFC tag.
     */
    public interface NFCWriterHandler {

        /**
         * Invoked when the data is written to NFC tag correctly.
         */
        void complete();

        /**
         * Invoked when failed to write data to NFC tag.
         */
        void error(NFCWriterErrorCode errorCode);
    }
}
