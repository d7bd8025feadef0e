/*
 * Stand-in for the Ricoh device platform (DSDK): messages between the device's apps, addressed by
 * product id. A context is an app's BundleContext; its product id is its dalp value "productId".
 * Each registered app gets the messages sent to it in order, on a thread of its own.
 */
package jp.co.ricoh.dsdk.osgi.service.comManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.ricoh.dsdk.service.util.ServerContext;

import org.osgi.framework.BundleContext;

public class ComManager {

	private static final ComManager instance = new ComManager();

	private final Map apps = new TreeMap();

	public static ComManager getInstance() {
		return instance;
	}

	public synchronized void registry(Object context) {
		String productId = productId(context);
		if (!apps.containsKey(productId)) {
			apps.put(productId, new App());
		}
	}

	public synchronized void unregistry(Object context) {
		App app = (App) apps.remove(productId(context));
		if (app != null) {
			app.delivery.shutdown();
		}
	}

	public synchronized void addListener(Object context, MessageListener listener) {
		App app = (App) apps.get(productId(context));
		if (app != null) {
			app.listeners.add(listener);
		}
	}

	public synchronized void removeListener(Object context, MessageListener listener) {
		App app = (App) apps.get(productId(context));
		if (app != null) {
			app.listeners.remove(listener);
		}
	}

	/**
	 * Sends a message to the app with the product id.
	 *
	 * @return false when no app of that product id listens
	 */
	public synchronized boolean sendMessage(String productId, final Object message) {
		final App app = (App) apps.get(productId);
		if (!isListening(productId)) {
			return false;
		}
		app.delivery.execute(new Runnable() {
			public void run() {
				for (int i = 0; i < app.listeners.size(); i++) {
					try {
						((MessageListener) app.listeners.get(i)).processor(message);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
				}
			}
		});
		return true;
	}

	/** The stand-in's own: whether an app of that product id listens. */
	public synchronized boolean isListening(String productId) {
		App app = (App) apps.get(productId);
		return app != null && !app.listeners.isEmpty();
	}

	/** The stand-in's own: the product ids of the registered apps. */
	public synchronized List productIds() {
		return new ArrayList(apps.keySet());
	}

	private static String productId(Object context) {
		return (String) ServerContext.getProperty((BundleContext) context, "productId");
	}

	private static class App {
		final List listeners = new CopyOnWriteArrayList();
		final ExecutorService delivery = Executors.newSingleThreadExecutor();
	}
}
