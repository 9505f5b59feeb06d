/*
 * Tests FnAuthCli's random numbers, RSA encryption and password packing through one shared
 * instance. Each test checks the output's shape or a round trip, not a fixed ciphertext, so random
 * or padded output does not break it.
 */
package com.fennovik.kcas.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.Test;

public class FnAuthCliTest {

	private final FnAuthCli cli = new FnAuthCli();

	@Test
	public void createRandomNoGivesSixteenFreshDigits() {
		String no = cli.createRandomNo();
		assertTrue(no, no.matches("[0-9]{16}"));
		assertNotEquals(no, cli.createRandomNo());
	}

	@Test
	public void rsaEncryptGivesBase64OfOneBlock() {
		// For this six-character input, the Base64 text must decode to exactly 128 bytes.
		assertEquals(128, Base64.getDecoder().decode(cli.rsaEncrypt("123456")).length);
	}

	@Test
	public void passwordInfoComesBackUnderItsKeyOnly() {
		String info = cli.encryptPswInfo("密码123456", "mac-key", "74099274");
		assertEquals("密码123456", cli.fnAesDecrypt(1024, info, "74099274"));
		// A key that differs only in its last digit must not give back the text.
		assertNotEquals("密码123456", cli.fnAesDecrypt(1024, info, "74099275"));
		// main is run only to show that it completes without throwing.
		FnAuthCli.main(new String[0]);
	}
}
