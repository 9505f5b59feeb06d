/*
 * Checks EncryptJNI's RC5 and AES routines by round trips on text that mixes Chinese characters, a
 * space and the signs &, =, comma, semicolon and @. The RC5 pairs take a string key and the AES
 * pair takes a numeric id. Decrypting with a changed key, with the other RC5 pair or with another
 * id must not return the text.
 */
package com.fennovik.kcbp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class EncryptJNITest {

	private final EncryptJNI jni = new EncryptJNI();
	private final String text = "交易密码 pwd&=,;@123";

	@Test
	public void rc5RoundTripsUnderBothTypes() {
		assertEquals(text, jni.RC5Decrypt("28438769", jni.RC5Encrypt("28438769", text)));
		assertEquals(text, jni.RC5Decrypt1("Token", jni.RC5Encrypt1("Token", text)));
	}

	@Test
	public void aesRoundTripsByEncryptorId() {
		assertEquals(text, jni.AESDecrypt(8888, jni.AESEncrypt(8888, text)));
		// A null input encrypts to an empty string instead of throwing.
		assertEquals("", jni.AESEncrypt(8888, null));
	}

	@Test
	public void wrongKeyTypeOrIdAndEmptyKeyGiveNoText() {
		String rc5 = jni.RC5Encrypt("28438769", text);
		assertNotEquals(text, jni.RC5Decrypt("28438760", rc5));
		assertNotEquals(text, jni.RC5Decrypt1("28438769", rc5));
		assertNotEquals(text, jni.AESDecrypt(8889, jni.AESEncrypt(8888, text)));
		// An empty key for encryption and a null key for RC5Decrypt1 both give an empty string.
		assertEquals("", jni.RC5Encrypt("", text));
		assertEquals("", jni.RC5Decrypt1(null, rc5));
	}

	@Test
	public void mainRunsToItsEnd() {
		EncryptJNI.main(new String[0]);
	}
}
