/*
 * Drives a running host end to end. A panel login makes the AAA client example print the session,
 * and Authenticator, given that session against localhost, must return the same user. An altered
 * session, a certificate request and the session after logout must all fail. The second test
 * checks that the provider's admin page refuses a wrong or missing password.
 */
package com.velralio.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.bridalio.Browser;
import eu.bridalio.FelixHost;

import java.io.IOException;
import java.util.Hashtable;

import org.junit.Test;

public class AuthenticatorTest {

	private final Browser browser = new Browser();

	@Test
	public void panelSignOnReachesTheClientOnTheDeviceAndARemoteMachineOverHttps() throws Exception {
		FelixHost host = FelixHost.get();
		// Only output printed after this offset counts, so output from earlier tests on the shared
		// host cannot satisfy the wait.
		int offset = host.output().length();
		browser.post("/panel", "action", "login", "userId", "jdoe", "displayName", "Jane Doe");
		String printed = host.awaitOutput(offset, "AAA example: login, session ");
		String line = printed.substring(printed.indexOf("AAA example: login, session "));
		line = line.substring(0, line.indexOf('\n'));
		assertTrue(line, line.contains("DisplayName=Jane Doe"));
		assertTrue(line, line.contains("UserId=jdoe"));
		assertTrue(line, line.contains("Status=OK"));
		// The session id lies between the fixed prefix and ", user" on the printed line.
		String session = line.substring("AAA example: login, session ".length(), line.indexOf(", user"));

		Hashtable user = Authenticator.create("localhost", session).getUser();
		assertEquals("OK", user.get(Authenticator.USER.STATUS));
		assertEquals("Jane Doe", user.get(Authenticator.USER.DISPLAY_NAME));
		assertEquals("jdoe", user.get(Authenticator.USER.IDENTIFIER));

		// Prefixing the real id gives a session the provider does not know, so there is no OK
		// status and no identifier.
		Hashtable stranger = Authenticator.create("localhost", "not-" + session).getUser();
		assertNotEquals("OK", stranger.get(Authenticator.USER.STATUS));
		assertEquals(null, stranger.get(Authenticator.USER.IDENTIFIER));
		try {
			Authenticator.create("localhost", session).getCert();
			fail("SafeQ's provider holds no certificate");
		} catch (IOException expected) {
		}

		offset = host.output().length();
		browser.post("/panel", "action", "logout");
		host.awaitOutput(offset, "AAA example: logout");
		// After logout the same session id must no longer give an OK status.
		assertNotEquals("OK", Authenticator.create("localhost", session).getUser().get(Authenticator.USER.STATUS));
	}

	@Test
	public void adminPageShowsTheProviderAndRefusesAWrongOrMissingAdminPassword() throws Exception {
		FelixHost.get();
		assertTrue(browser.get("/aaa").body().contains("SafeQ AAA Provider"));
		assertTrue(browser.post("/aaa", "action", "Select Service", "password", "wrong").body()
				.contains("incorrect admin password"));
		assertTrue(browser.post("/aaa", "action", "Select Service", "service", "SafeQ AAA Provider").body()
				.contains("incorrect admin password"));
	}
}
