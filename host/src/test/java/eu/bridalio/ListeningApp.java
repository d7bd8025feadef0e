/*
 * Registers a fake app with the ComManager singleton under a given product id and adds each
 * message it is sent to a list. close removes both the listener and the registration, so tests
 * call it in a finally block.
 */
package eu.bridalio;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;
import jp.co.ricoh.dsdk.osgi.service.comManager.MessageListener;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * An app of this JVM under a product id, registered with the ComManager stand-in as the device's apps
 * are, keeping the messages it gets.
 */
public class ListeningApp implements MessageListener {

	/**
	 * Copy-on-write, so that a test can read the list while messages are added from another
	 * thread.
	 */
	public final List<Object> messages = new CopyOnWriteArrayList<Object>();
	private final BundleContext context;

	public ListeningApp(String productId) {
		// Every method on this Bundle proxy returns "test.app".
		Bundle bundle = (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Bundle.class },
				(proxy, method, args) -> "test.app");
		// The context returns that bundle for getBundle and the product id for the property
		// "dalp.test.app.productId"; any other call returns null.
		context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { BundleContext.class }, (proxy, method, args) -> "getBundle".equals(method.getName())
						? bundle : "dalp.test.app.productId".equals(args[0]) ? productId : null);
		ComManager.getInstance().registry(context);
		ComManager.getInstance().addListener(context, this);
	}

	public void processor(Object message) {
		messages.add(message);
	}

	public void close() {
		ComManager.getInstance().removeListener(context, this);
		ComManager.getInstance().unregistry(context);
	}
}
