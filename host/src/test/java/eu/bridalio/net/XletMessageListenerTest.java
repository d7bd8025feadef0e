package eu.bridalio.net;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.bridalio.Browser;
import eu.bridalio.FelixHost;

import org.junit.Test;

public class XletMessageListenerTest {

	@Test
	public void theXletsConfigurationSetsTheServletsConfigurationAndLogLevel() throws Exception {
		FelixHost host = FelixHost.fresh();
		String log = host.servletLog();
		int configured = log.indexOf("Log level 2, debug memory false");
		assertTrue(configured > 0);
		assertTrue("debug lines before the configuration", log.substring(0, configured).contains(" DEBUG "));
		assertFalse("no debug lines after it", log.substring(configured).contains(" DEBUG "));

		Browser browser = new Browser();
		String page = browser.login("admin").body();
		assertTrue(page.contains("XLET-STANDIN-1"));
		assertTrue(page.contains("primaryServer: localhost"));
	}
}
