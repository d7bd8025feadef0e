/*
 * Exercises the singleton AAAServiceManager with TestProvider, whose name and start result are
 * fixed and which counts stops and records close. The tests add, replace, select and remove
 * providers, and check that a registered client gets a login and a logout message. They also call
 * the sign REST method through AAARestServlet with a fake request. Because the manager is shared,
 * removeProviders clears it after every test.
 */
package com.velralio.auth.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.bridalio.FelixHost;
import eu.bridalio.ListeningApp;
import eu.bridalio.ServletCall;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class AAAServiceManagerTest {

	/**
	 * There is one instance across all tests, so providers left here would leak into the next
	 * test.
	 */
	private final AAAServiceManager manager = AAAServiceManager.getInstance();

	/**
	 * start() returns the fixed flag so a test decides whether selection succeeds; stop and close
	 * record the call and still run the base class code.
	 */
	private static class TestProvider extends AAAProvider {
		final String name;
		final boolean starts;
		int stops;
		boolean closed;

		TestProvider(String name, boolean starts) {
			this.name = name;
			this.starts = starts;
		}

		public String getAAAProviderName() {
			return name;
		}

		public Properties getAAAProperties() {
			return new Properties();
		}

		public Type getServiceType() {
			return AAA_ORIGINAL_TYPE;
		}

		public boolean start() {
			return starts;
		}

		public void stop() {
			stops++;
			super.stop();
		}

		public void close() {
			closed = true;
			super.close();
		}
	}

	@After
	public void removeProviders() {
		manager.removeAllProviders();
	}

	@Test
	public void addsReplacesRemovesAndSelectsProviders() {
		TestProvider a = new TestProvider("A", true);
		TestProvider b = new TestProvider("B", true);
		manager.addProvider(a);
		manager.addProvider(b);
		assertSame("the first one is selected", a, manager.getAAAProvider());

		TestProvider newA = new TestProvider("A", true);
		// A provider added under an existing name replaces and closes the old one. The old A was
		// active, so B takes over.
		manager.addProvider(newA);
		assertTrue(a.closed);
		assertSame("the replaced active provider hands over to another", b, manager.getAAAProvider());
		assertSame(newA, manager.getProvider("A"));

		// Selecting C fails because it does not start, and B stays active.
		assertFalse("a provider that does not start is not selected",
				manager.selectProvider(new TestProvider("C", false)));
		assertSame(b, manager.getAAAProvider());
		// The failed selection stopped B and started it again, which counts once in stops.
		assertEquals("the active one is stopped and started again", 1, b.stops);

		manager.removeProvider("B");
		// Removing the active B hands over to the remaining newA; removing that too leaves no
		// provider and no names.
		assertSame(newA, manager.getAAAProvider());
		manager.removeProvider(newA);
		assertNull(manager.getAAAProvider());
		assertEquals(0, manager.providerNames().length);
	}

	@Test
	public void registeredClientsHearOfTheSessionAndItsEndWhenTheProviderStops() throws Exception {
		ListeningApp client = new ListeningApp("aaa-test-client");
		try {
			TestProvider provider = new TestProvider("A", true);
			manager.addProvider(provider);
			provider.prepareSession();
			provider.openSession();
			String session = provider.getAAASesionID();
			assertFalse(session.startsWith("AAAA"));

			manager.register("aaa-test-client");
			// Switching to another provider closes A's session, which sends the logout to the
			// registered client after the login.
			manager.selectProvider(new TestProvider("B", true));
			assertNull(provider.getAAASesionID());
			// Messages reach the client asynchronously, so the test polls until both are there.
			FelixHost.waitFor(() -> client.messages.size() == 2, "the login and logout at the client");
			assertEquals("[login:" + session + ", logout]", client.messages.toString());
		} finally {
			manager.unregister("aaa-test-client");
			client.close();
		}
	}

	@Test
	public void signsOnlyForTheOpenSession() throws Exception {
		TestProvider provider = new TestProvider("A", true) {
			public String sign(String text) {
				return "signature of " + text;
			}
		};
		manager.addProvider(provider);
		provider.openSession();
		Map<String, String> args = new HashMap<String, String>();
		args.put("s", "text");
		// Without a session argument the servlet answers 404; with the open session's id it
		// returns the provider's signature.
		assertEquals("error 404", rest("sign", args));
		args.put("session", provider.getAAASesionID());
		assertEquals("signature of text", rest("sign", args));
	}

	/** Calls a REST method with a GET of the arguments; returns the answer, or "error <status>". */
	private static String rest(String method, Map<String, String> args) throws Exception {
		ServletCall call = new ServletCall();
		call.method = "GET";
		call.parameters.putAll(args);
		call.serve(new AAARestServlet(method));
		return call.status >= 400 ? "error " + call.status : call.written.toString();
	}
}
