package eu.bridalio.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.bridalio.Browser;
import eu.bridalio.FelixHost;
import eu.bridalio.net.XletCommander;
import eu.bridalio.servlet.XletStateMonitor;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;
import jp.co.ricoh.dsdk.osgi.service.comManager.MessageListener;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import standin.usb.CardReaderServices;

public class CardReaderTest {

	@Test
	public void aPresentedCardReachesTheXlet() throws Exception {
		FelixHost host = FelixHost.get();
		int offset = host.output().length();
		new Browser().post("/panel", "action", "card", "number", "1234abc");
		host.awaitOutput(offset, "XLET <<< CARD 1234abc");
	}

	/** An app of this JVM with the product id, as the ComManager stand-in finds apps. */
	private static BundleContext app(final String productId) {
		final Bundle bundle = (Bundle) Proxy.newProxyInstance(CardReaderTest.class.getClassLoader(),
				new Class[] { Bundle.class }, (proxy, method, args) -> "test.xlet");
		return (BundleContext) Proxy.newProxyInstance(CardReaderTest.class.getClassLoader(),
				new Class[] { BundleContext.class }, (proxy, method, args) -> "getBundle".equals(method.getName())
						? bundle : "dalp.test.xlet.productId".equals(args[0]) ? productId : null);
	}

	@Test
	public void aCardReadWhileTheXletSleepsIsKeptAndSentOnceItAnswers() throws Exception {
		final List messages = new CopyOnWriteArrayList();
		BundleContext xlet = app("card-test-xlet");
		ComManager.getInstance().registry(xlet);
		ComManager.getInstance().addListener(xlet, new MessageListener() {
			public void processor(Object message) {
				messages.add(message);
			}
		});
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
			ComManager.getInstance().unregistry(xlet);
		}
	}
}
