/*
 * Checks that, for these arguments, ticket checking returns a nonzero code and user login returns
 * an empty string.
 */
package com.fennovik.kcas.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class AuthenticationClientTest {

	@Test
	public void signInServiceRefusesTicketsAndGivesNone() {
		assertNotEquals(0, AuthenticationClient.CheckUserTicket("8888", "2", "a#b####10", ""));
		assertEquals("", AuthenticationClient.UserLogin("8888", 0));
	}
}
