package eu.bridalio.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velralio.auth.provider.AAAProvider;

import eu.bridalio.Browser;
import eu.bridalio.FelixHost;
import eu.bridalio.authentication.DefaultSSOProvider;

import java.util.Properties;

import org.junit.Test;

public class XletMessageListenerTest {

	@Test
	public void theXletsConfigurationSetsTheServletsConfigurationAndLogLevel() throws Exception {
		FelixHost host = FelixHost.fresh();
		String log = host.servletLog();
		// Everything before this line was logged at the start-up level, which still writes DEBUG
		// lines.
		int configured = log.indexOf("Log level 2, debug memory false");
		assertTrue(configured > 0);
		assertTrue("debug lines before the configuration", log.substring(0, configured).contains(" DEBUG "));
		assertFalse("no debug lines after it", log.substring(configured).contains(" DEBUG "));

		Browser browser = new Browser();
		String page = browser.login("admin").body();
		assertTrue(page.contains("XLET-STANDIN-1"));
		assertTrue(page.contains("primaryServer: localhost"));
	}

	@Test
	public void userPropertiesWithoutADisplayNameOpenASession() {
		Properties user = new Properties();
		user.setProperty("USER_ID", "u7");
		DefaultSSOProvider.getInstance().initSession(user);
		AAAProvider provider = (AAAProvider) DefaultSSOProvider.getInstance();
		try {
			assertNotNull(provider.getAAASesionID());
			// USER_ID must appear as the session's UserId property even though no display name was
			// given.
			assertEquals("u7", provider.getAAAProperties().getProperty("UserId"));
		} finally {
			// The session is closed in finally so the shared provider does not carry it into later
			// tests.
			provider.closeSession();
		}
	}
}
