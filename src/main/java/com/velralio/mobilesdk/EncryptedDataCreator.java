package com.velralio.mobilesdk;

/**
 * Create {@code byte[]} of encrypted various two dimensional codes by using {@link DeviceInfo}
 * byte[] data Can be set by using generator or native SDK decrypt
 */

public class EncryptedDataCreator {
    private static final String ILLEGAL_DEVICE_INFO_MESSAGE = "'deviceInfo' must not be null.";

    /**
     * The charset used in the creating of QR
     */
    public static final String CHARSET_FOR_CREATE_QR = "ISO-8859-1";

    private EncryptedDataCreator() {
    }

    /**
     * Create {@code byte[]} of encrypted QR via {@link DeviceInfo}
     *
     * @param deviceInfo which one contain the information need be encrypt to QR
     * @return {@code byte[]} of encrypted QR or null if failed
     * @throws IllegalArgumentException if deviceInfo is null
     */
    public static byte[] createForQR(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            throw new IllegalArgumentException(ILLEGAL_DEVICE_INFO_MESSAGE);
        }
        // Unlike createForNFC, this method does not declare IllegalArgumentException, though it
        // throws it on null the same way; a null return from the creator is passed through as
        // failure.
        return QREncryptedDataCreator.create(deviceInfo);
    }

    /**
     * Create encrypted NFC data that based on QR information
     * @param deviceInfo to encrypt
     * @return encrypted data
     * @throws IllegalArgumentException if deviceInfo is null
     */
    public static byte[] createForNFC(DeviceInfo deviceInfo) throws IllegalArgumentException {
        if (deviceInfo == null) {
            throw new IllegalArgumentException(ILLEGAL_DEVICE_INFO_MESSAGE);
        }
        return NFCEncryptedDataCreator.create(deviceInfo);
    }
}
