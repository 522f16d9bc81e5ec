/*
 * Keeps bytes read from a QR code or similar source with their charset, and decrypts them once at
 * construction so parsers read the decrypted copy.
 */
package com.velralio.mobilesdk;

import com.velralio.encryptutil.EncryptNative;

import java.nio.charset.Charset;

/**
 * Raw data that user read from QR or other...
 * This data will be decode
 */
class DeviceInfoRawData {

    private byte[] mData;
    private byte[] mDecryptedData;
    private Charset mCharset;

    DeviceInfoRawData(byte[] readData, Charset charset) {
        this(readData, charset, true);
    }

    DeviceInfoRawData(byte[] readData, Charset charset, boolean
            isEncrypted) {
        this.mData = readData;
        this.mCharset = charset;

        try {
            // When isEncrypted is false, both fields refer to the same array.
            mDecryptedData = isEncrypted ? EncryptNative.decrypt(mData) : mData;
        } catch (Exception e) {
            // Any decryption exception leaves this null, so callers must handle a null result.
            mDecryptedData = null;
        }
    }

    byte[] getOriginalData() {
        return mData;
    }

    byte[] getDecryptedData() {
        return mDecryptedData;
    }

    Charset getCharset() {
        return mCharset;
    }

}
