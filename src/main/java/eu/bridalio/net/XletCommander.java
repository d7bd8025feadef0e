/*
 * Forwards String, byte[] or String[] messages to one XLET through the ComManager singleton,
 * logging each attempt under the caller's subsystem tag. registerStatusListener stores the target
 * product id in a static field that every send reads, and unregisterStatusListener clears it.
 * Until a product id is registered, and again after it is cleared, every send returns false.
 */
package eu.bridalio.net;

import eu.bridalio.logger.Logger;

import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;

/**
 * Sends messages to the XLET through the ComManager. The XLET is the one registered with
 * {@link #registerStatusListener(String)}.
 */
public class XletCommander {

	public static final String DEFAULT_XLET_PRODUCT_ID = "320400200";

	/**
	 * Null means no XLET is registered.
	 */
	private static String xletProductId = null;

	public static void registerStatusListener(String productId) {
		xletProductId = productId;
	}

	public static void unregisterStatusListener() {
		xletProductId = null;
	}

	public static boolean sendMessage(String message, String subsys) {
		return send(message, subsys);
	}

	public static boolean sendMessage(byte[] message, String subsys) {
		return send(message, subsys);
	}

	/**
	 * Sends the messages as one String[] message.
	 */
	public static boolean sendMessages(String[] messages, String subsys) {
		return send(messages, subsys);
	}

	private static boolean send(Object message, String subsys) {
		Logger.writeMessage(">>S-X>> " + message, subsys, Logger.DEBUG);
		ComManager manager = ComManager.getInstance();
		// The message is already logged at DEBUG above, even when it then goes nowhere.
		if (xletProductId == null || manager == null) {
			Logger.writeMessage("No XLET to send the message to", subsys, Logger.WARNING);
			return false;
		}
		boolean sent = manager.sendMessage(xletProductId, message);
		if (!sent) {
			Logger.writeMessage("The message could not be sent to the XLET " + xletProductId, subsys, Logger.WARNING);
		}
		return sent;
	}
}
