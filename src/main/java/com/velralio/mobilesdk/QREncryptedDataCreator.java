/*
 * Turns a DeviceInfo into an encrypted byte payload: each QRVer2Field.TopKey supplies a value, the
 * non-null ones go into a key-to-value map, the map is serialized with MessagePack into an
 * in-memory stream, and those bytes go to EncryptNative.encrypt, whose result is returned.
 */
package com.velralio.mobilesdk;

import com.velralio.encryptutil.EncryptNative;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.msgpack.MessagePack;
import org.msgpack.packer.Packer;

/**
 * This is a utility class to create encrypted data.
 */
class QREncryptedDataCreator {

    /**
     * Constructor for denying the new operation.
     */
    private QREncryptedDataCreator() {
    }

    /**
     * Create encrypted data.
     *
     * @param deviceInfo Device information
     * @return encrypted data
     */
    static byte[] create(DeviceInfo deviceInfo) {
        byte[] encryptedData = null;

        Map<String, Object> qrReadData = new HashMap<String, Object>();
        for (QRVer2Field.TopKey key : QRVer2Field.TopKey.values()) {
            Object value = key.getWriteValue(deviceInfo);
            // A null value leaves its key out of the map instead of packing a nil; for an MFP
            // device, for example, id is left out.
            if (value != null) {
                qrReadData.put(key.getKey(), value);
            }
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            MessagePack messagePack = new MessagePack();
            Packer packer = messagePack.createPacker(os);
            packer.write(qrReadData);
        } catch (IOException e) {
            // A serialization failure returns null rather than throwing.
            return encryptedData;
        }

        encryptedData = EncryptNative.encrypt(os.toByteArray());
        return encryptedData;
    }
}
