package eu.bridalio.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.bridalio.Browser;
import eu.bridalio.FelixHost;
import eu.bridalio.ListeningApp;
import eu.bridalio.net.XletCommander;
import eu.bridalio.servlet.XletStateMonitor;

import java.util.List;

import org.junit.Test;

import standin.usb.CardReaderServices;

public class CardReaderTest {

	@Test
	public void aPresentedCardReachesTheXlet() throws Exception {
		FelixHost host = FelixHost.get();
		int offset = host.output().length();
		new Browser().post("/panel", "action", "card", "number", "1234abc");
		host.awaitOutput(offset, "XLET <<< CARD 1234abc");
	}

	@Test
	public void aCardReadWhileTheXletSleepsIsKeptAndSentOnceItAnswers() throws Exception {
		ListeningApp xlet = new ListeningApp("card-test-xlet");
		List messages = xlet.messages;
		XletCommander.registerStatusListener("card-test-xlet");
		CardReaderHandler handler = new CardReaderHandler();
		try {
			handler.initialize();
			assertTrue(handler.isReaderConnected());
			XletStateMonitor.getInstance().setSleeping(true);
			CardReaderServices.present("42");
			handler.run();
			Thread.sleep(300);
			assertEquals(0, messages.size());

			XletStateMonitor.getInstance().setSleeping(false);
			handler.run();
			FelixHost.waitFor(() -> messages.size() > 0, "the card at the Xlet");
			handler.run();
			Thread.sleep(300);
			assertEquals("[CARD 42]", messages.toString());
		} finally {
			handler.terminate();
			XletCommander.unregisterStatusListener();
			xlet.close();
		}
	}
}
