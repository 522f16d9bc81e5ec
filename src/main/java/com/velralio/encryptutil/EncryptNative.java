/*
 * Encrypts and decrypts byte arrays through native functions in the encryptutil library, either
 * with the library's own key handling or with a caller-supplied key vector and init vector. Each
 * public method wraps its native call in a CryptProcess and hands it to cryptCommon. cryptCommon
 * allocates the output buffer, turns failures into exceptions and trims the buffer to the byte
 * count the native call returns.
 */
package com.velralio.encryptutil;

import android.util.Log;

public class EncryptNative {

	/**
	 * Lets cryptCommon run any of the four native calls the same way; execute returns the number
	 * of bytes it wrote into dst.
	 */
	private interface CryptProcess {
		public int execute(byte[] src, byte[] dst);
	}

	public static byte[] encrypt(final byte[] src) {
		return cryptCommon(src, new CryptProcess() {
			@Override
			public int execute(byte[] src, byte[] dst) {
				return jniEncrypt(src, src.length, dst, dst.length);
			}
		});
	}

	public static byte[] encrypt(final byte[] src, final byte[] keyVector, final byte[] initVector) {
		// Both vectors are checked before cryptCommon runs, so a null key or init vector fails at
		// once with NullPointerException.
		if (keyVector == null || initVector == null) {
			throw new NullPointerException();
		}
		return cryptCommon(src, new CryptProcess() {
			@Override
			public int execute(byte[] src, byte[] dst) {
				return jniEncryptWithKey(src, src.length, dst, dst.length, keyVector, initVector);
			}
		});
	}

	public static byte[] decrypt(final byte[] src) {
		return cryptCommon(src, new CryptProcess() {
			@Override
			public int execute(byte[] src, byte[] dst) {
				return jniDecrypt(src, src.length, dst, dst.length);
			}
		});
	}

	public static byte[] decrypt(final byte[] src, final byte[] keyVector, final byte[] initVector) {
		if (keyVector == null || initVector == null) {
			throw new NullPointerException();
		}
		return cryptCommon(src, new CryptProcess() {
			@Override
			public int execute(byte[] src, byte[] dst) {
				return jniDecryptWithKey(src, src.length, dst, dst.length, keyVector, initVector);
			}
		});
	}

	private static byte[] cryptCommon(byte[] src, CryptProcess process) {
		if (src == null) {
			throw new NullPointerException();
		}

		// The buffer is 16 bytes longer than the input, leaving room for output larger than the
		// input; a 20-byte input gets a 36-byte buffer.
		byte[] dst = new byte[src.length + KEY_SIZE];

		int result = 0;
		try {
			result = process.execute(src, dst);
		} catch (IllegalArgumentException e) {
			IllegalArgumentException e2 = new IllegalArgumentException();
			e2.initCause(e);
			throw e2;
		} catch (RuntimeException e) {
			throw new EncryptionFailureException(e);
		}

		// A zero or negative count counts as failure; a positive count, say 20 of the 36 bytes,
		// yields the 20-byte copy made below.
		if (result <= 0) {
			throw new InternalError("Encryption internal error");
		}

		byte[] resized = new byte[result];
		for (int i = 0; i < resized.length; ++i)	{
			resized[i] = dst[i];
		}

		return resized;
	}

	static {
		// A failed load is only logged, so the class still initializes; later native calls then
		// throw UnsatisfiedLinkError, an Error that cryptCommon's catch blocks do not convert.
		try {
			System.loadLibrary("encryptutil");
		} catch (Throwable t) {
			Log.e("EncryptNative", "System loadLibrary encryptutil failed", t);
		}
	}

	private static final int KEY_SIZE = 0x00000010;
	private static native int jniEncrypt(byte[] src, int srcPos, byte[] dst, int dstPos);
	private static native int jniEncryptWithKey(byte[] src, int srcPos, byte[] dst, int dstPos, byte[] keyVector, byte[] initVector);
	private static native int jniDecrypt(byte[] src, int srcPos, byte[] dst, int dstPos);
	private static native int jniDecryptWithKey(byte[] src, int srcPos, byte[] dst, int dstPos, byte[] keyVector, byte[] initVector);
}
