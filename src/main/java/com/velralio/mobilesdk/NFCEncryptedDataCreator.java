/*
 * Builds the tag payload from a DeviceInfo and copies each field's value into a zero-filled buffer
 * of NFCField.getAllSize() bytes. The whole buffer then goes to EncryptNative.encrypt. An
 * exception during the copy returns null.
 */
package com.velralio.mobilesdk;

import com.velralio.encryptutil.EncryptNative;

/**
 * How to produce a device registration NDEF data
 */
class NFCEncryptedDataCreator {

    static byte[] create(final DeviceInfo deviceInfo) {

        final byte data[] = new byte[NFCField.getAllSize()];

        int position = 0;
        try {
            for(NFCField field: NFCField.values()) {

                final byte[] v = field.getWriteValue(deviceInfo);
                System.arraycopy(v, 0, data, position, v.length);
                // Advances by the field's size, not by the value's length, so offsets match what
                // NFCDataParser reads and shorter values leave zero padding.
                position += field.getSize();

            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return EncryptNative.encrypt(data);
    }
}
