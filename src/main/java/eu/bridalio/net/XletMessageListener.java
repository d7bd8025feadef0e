package eu.bridalio.net;

import eu.bridalio.authentication.DefaultSSOProvider;
import eu.bridalio.intercom.ConfigData;
import eu.bridalio.logger.Logger;
import eu.bridalio.servlet.ConfigServlet;
import eu.bridalio.servlet.StatusServlet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;
import jp.co.ricoh.dsdk.osgi.service.comManager.MessageListener;

import org.osgi.framework.BundleContext;

/**
 * This is a class which registers an intercommunication between the Servlet and
 * Xlet. This class contains a handler which is supposed to receive data from
 * Xlet. Each time some data arrive processor method is called.
 */
public class XletMessageListener implements MessageListener {

	private static final String SUBSYS = "XML";

	/**
	 * Guards consumerRegistry, which registerConsumer and unregisterConsumer change and
	 * findConsumersForMessage reads.
	 */
	private final Object lock = new Object();

	private static XletMessageListener instance = null;

	private List consumerRegistry = new ArrayList();

	/**
	 * This will register an event listener
	 * 
	 * @param bContext
	 */
	public static void registerListener(BundleContext bContext) {
		// Only the first call creates and registers an instance. Later calls do nothing until
		// unregisterListener clears it.
		if (instance == null) {

			Logger.writeMessage("Registering message listener.", SUBSYS,
					Logger.INFO);
			instance = new XletMessageListener();
			if (ComManager.getInstance() != null) {
				// The bundle is registered with ComManager before the listener is added.
				// unregisterListener undoes these steps in reverse order.
				ComManager.getInstance().registry(bContext);
				ComManager.getInstance().addListener(bContext, instance);
			}
			Logger.writeMessage("Registered message listener.", SUBSYS,
					Logger.INFO);
		}
	}

	/**
	 * This will unregister an event listener
	 * 
	 * @param bContext
	 */
	public static void unregisterListener(BundleContext bContext) {
		if (instance != null) {
			Logger.writeMessage("Unregistering message listener.", SUBSYS,
					Logger.INFO);
			// instance is cleared only when ComManager is available. Without ComManager the old
			// instance stays, and a later registerListener does nothing.
			if (ComManager.getInstance() != null) {
				ComManager.getInstance().removeListener(bContext, instance);
				ComManager.getInstance().unregistry(bContext);
				instance = null;
			}
			Logger.writeMessage("Message listener unregistered.", SUBSYS,
					Logger.INFO);
		}
	}

	/**
	 * This method will be called when some data arrive from the XLET.
	 * 
	 * @param data
	 *            - data passed on by the XLET
	 */
	public void processor(Object data) {
		// Dispatch is by runtime type: String is a control message, String[] is serialized
		// ConfigData, and Properties starts an SSO session. Anything else, including null, is
		// logged and dropped.
		Logger.writeMessage("<<S-X<< " + data, SUBSYS, Logger.DEBUG);
		if (data instanceof String) {
			processIncomingMessage((String) data);
		} else if (data instanceof String[]) {
			processConfigData(ConfigData.deserialize((String[]) data));
		}else if(data instanceof Properties){ 
			DefaultSSOProvider.getInstance().initSession((Properties) data);
			
		} else {
			Logger
					.writeMessage(
							"Cannot process data, unknown type of an object",
							SUBSYS, Logger.ERROR);
		}
	}

	private void processConfigData(final ConfigData cData) {
		Logger.writeMessage(
				"Received configuration data from XLET: " + cData, SUBSYS,
				Logger.DEBUG);
		ConfigServlet.configuration = cData;
		Logger.configure(cData);
	}

	private void processIncomingMessage(final String message) {
		try {

			if (message.startsWith("LOGS")) {
				// Skips "LOGS" and one separator character, so "LOGS a.log" gives "a.log". A bare
				// "LOGS" makes substring throw, and the catch below logs it.
				String logFiles = message.substring(5);
				StatusServlet.setLogFilesFromXlet(logFiles);
			} else if (message.startsWith("XLET_READY")
					|| message.startsWith("XLET_NOT_READY")
					|| message.startsWith("ACC_PROCESSED")) {

				// Consumers are picked under the lock but consumed outside it. A consumer
				// unregistered in between can still receive this message.
				List consumers = findConsumersForMessage(message);

				Iterator iter = consumers.iterator();
				while (iter.hasNext()) {
					MessageConsumer consumer = (MessageConsumer) iter.next();
					consumer.consume(message);
				}
				if (consumers.isEmpty()) {
					Logger
							.writeMessage(
									"Message "
											+ message
											+ " cannot be consumed. None consumer accept this message.",
									SUBSYS, Logger.ERROR);
				}
			} else if (message.startsWith("AUTH_LOGOUT"))
				DefaultSSOProvider.getInstance().closeSession();
			
		} catch (Exception e) {
			// Any exception from a consumer or the SSO provider ends here and is not passed back
			// to the caller.
			Logger.writeMessage("Unexpected exception", SUBSYS,
					Logger.ERROR, e);
		}
	}

	public void registerConsumer(MessageConsumer consumer) {
		Logger.writeMessage("A new message consumer " + consumer
				+ " was registered", SUBSYS, Logger.DEBUG);
		synchronized (lock) {
			consumerRegistry.add(consumer);
		}
	}

	public void unregisterConsumer(MessageConsumer consumer) {
		Logger.writeMessage("Message consumer " + consumer
				+ " was unregistered", SUBSYS, Logger.DEBUG);
		synchronized (lock) {
			consumerRegistry.remove(consumer);
		}
	}

	/**
	 * Finds the message handlers, which can handle a message by calling
	 * {@code isAccepted} on each consumer in the registry.
	 * 
	 * @param message
	 *            - JSON encoded message received from XLET
	 * 
	 * @return a list a {@code MessageConsumer} interface implementations which
	 *         accepted the message. If no such {@code MessageConsumer} is
	 *         available the return list will be empty.
	 */
	private List findConsumersForMessage(final String message) {
		List consumers;
		// isAccepted is called while the lock is held.
		synchronized (lock) {
			consumers = new ArrayList();
			for (int i = 0; i < consumerRegistry.size(); i++) {
				MessageConsumer consumer = (MessageConsumer) consumerRegistry
						.get(i);
				if (consumer.isAccepted(message)) {
					consumers.add(consumer);
				}
			}
		}
		return consumers;
	}

	/**
	 * null before registerListener and after a successful unregisterListener.
	 */
	public static XletMessageListener getListener() {
		return instance;
	}
}
