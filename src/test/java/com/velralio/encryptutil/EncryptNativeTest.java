/*
 * Checks how EncryptNative's encrypt and decrypt, with and without an explicit key and IV, refuse
 * null arguments and input that is not encrypted.
 */
package com.velralio.encryptutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class EncryptNativeTest {

	/** A null input is refused before the library; the library's refusal comes out as IllegalArgumentException. */
	@Test
	public void nullAndRefusedInput() {
		byte[] key = new byte[16], iv = new byte[16];
		assertThrows(NullPointerException.class, () -> EncryptNative.encrypt(null));
		assertThrows(NullPointerException.class, () -> EncryptNative.decrypt(null, key, iv));
		// The data is not null here, so the NullPointerException comes from the null key alone.
		assertThrows(NullPointerException.class, () -> EncryptNative.encrypt(new byte[1], null, iv));

		byte[] notEncrypted = "not encrypted".getBytes(StandardCharsets.US_ASCII);
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> EncryptNative.decrypt(notEncrypted));
		// The cause is itself an IllegalArgumentException, so the library's refusal arrives
		// wrapped in a second exception of the same type rather than thrown as it is.
		assertEquals(IllegalArgumentException.class, e.getCause().getClass());
		assertThrows(IllegalArgumentException.class, () -> EncryptNative.decrypt(notEncrypted, key, iv));
	}
}
