package com.drataro.stubs;

import com.velralio.encryptutil.EncryptNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's native library "encryptutil" that can't be had: EncryptNative's native calls,
 * done with the JDK's AES-128-CBC with PKCS#5 padding. EncryptNative passes the input's length and the
 * output buffer's length (srcPos, dstPos); each call writes its result at the start of dst and returns the
 * byte count. The calls without a key use this stand-in's own fixed key and initial vector. Input that
 * doesn't decrypt (or a key that isn't 16 bytes) throws IllegalArgumentException.
 */
@Implements(value = EncryptNative.class)
public class ShadowEncryptNative {

    private static final byte[] KEY = "stand-in key 128".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "stand-in iv  128".getBytes(StandardCharsets.US_ASCII);

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int jniEncrypt(byte[] src, int srcPos, byte[] dst, int dstPos) {
        return crypt(Cipher.ENCRYPT_MODE, src, srcPos, dst, KEY, IV);
    }

    @Implementation
    protected static int jniEncryptWithKey(byte[] src, int srcPos, byte[] dst, int dstPos, byte[] keyVector, byte[] initVector) {
        return crypt(Cipher.ENCRYPT_MODE, src, srcPos, dst, keyVector, initVector);
    }

    @Implementation
    protected static int jniDecrypt(byte[] src, int srcPos, byte[] dst, int dstPos) {
        return crypt(Cipher.DECRYPT_MODE, src, srcPos, dst, KEY, IV);
    }

    @Implementation
    protected static int jniDecryptWithKey(byte[] src, int srcPos, byte[] dst, int dstPos, byte[] keyVector, byte[] initVector) {
        return crypt(Cipher.DECRYPT_MODE, src, srcPos, dst, keyVector, initVector);
    }

    private static int crypt(int mode, byte[] src, int srcLength, byte[] dst, byte[] key, byte[] iv) {
        // No input holds no padding block, so it doesn't decrypt.
        if (key.length != 16 || (mode == Cipher.DECRYPT_MODE && srcLength == 0)) {
            throw new IllegalArgumentException(key.length != 16 ? "key is not 16 bytes" : "nothing to decrypt");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "SunJCE");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(src, 0, srcLength, dst, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
