/*
 * Starts a fresh host and checks the bundle's start log. The login, AAA and offline print pages
 * must answer 200, and Status must redirect without a session. Stopping the host must log the
 * unregistering of the servlets.
 */
package eu.bridalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActivatorTest {

	@Test
	public void startsWithItsServletsAndStopsUnregisteringThem() throws Exception {
		FelixHost host = FelixHost.fresh();
		assertTrue(host.servletLog().contains("SRTE Servlet 1.0.0 is started"));
		Browser browser = new Browser();
		assertEquals(200, browser.get("/sqet/Login").statusCode());
		assertEquals(302, browser.get("/sqet/Status").statusCode());
		assertEquals(200, browser.get("/aaa").statusCode());
		assertEquals(200, browser.post("/sqet/OfflinePrintServlet", "jobId", "1", "username", "u").statusCode());

		// This leaves no running host, so the next FelixHost.get() starts a new one.
		host.stop();
		String log = host.servletLog();
		assertTrue(log.contains("Unregistering servlet pages..."));
		assertTrue(log.contains("SRTE Servlet is stopped"));
	}
}
