package com.velralio.auth.provider;

import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Description:
 *   This is the base class for AAA providers.  A provider supplies the user
 *   properties of the session it opens; this class keeps the session ID and
 *   announces the opening and closing of sessions through the
 *   AAAServiceManager.
 */
public abstract class AAAProvider {

	/**
	 * The type of service that a provider offers.
	 */
	public static final class Type {
		private final String name;

		private Type(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	public static final Type AAA_ORIGINAL_TYPE = new Type("AAA_ORIGINAL");

	private static final SecureRandom random = new SecureRandom();
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	//
	// The ID of the open session, null when none is open.
	//
	private String sessionId = null;

	public abstract String getAAAProviderName();

	/**
	 * The user properties of the open session.
	 */
	public abstract Properties getAAAProperties();

	public abstract Type getServiceType();

	/**
	 * Closes a session that is still open, before a new one is opened.
	 */
	protected void prepareSession() {
		if (getAAASesionID() != null) {
			closeSession();
		}
	}

	/**
	 * Opens a session under a new random ID and notifies the registered
	 * clients.  The ID is lowercase hex, so it never starts with the
	 * authentication context mode prefix "AAAA".
	 */
	protected void openSession() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuffer id = new StringBuffer(32);
		for (int i = 0; i < bytes.length; i++) {
			id.append(HEX[(bytes[i] >> 4) & 0xf]).append(HEX[bytes[i] & 0xf]);
		}
		synchronized (this) {
			sessionId = id.toString();
		}
		AAAServiceManager.getInstance().notifySessionOpened(id.toString());
	}

	/**
	 * Closes the open session, if any, and notifies the registered clients.
	 */
	public void closeSession() {
		boolean wasOpen;
		synchronized (this) {
			wasOpen = (sessionId != null);
			sessionId = null;
		}
		if (wasOpen) {
			AAAServiceManager.getInstance().notifySessionClosed();
		}
	}

	/**
	 * Returns the ID of the open session, or null when none is open.
	 */
	public synchronized String getAAASesionID() {
		return sessionId;
	}

	/**
	 * Called when the provider is selected.  Returns false if it could not start.
	 */
	public boolean start() {
		return true;
	}

	/**
	 * Called when another provider is selected: closes the session.
	 */
	public void stop() {
		if (getAAASesionID() != null) {
			closeSession();
		}
	}

	/**
	 * Called when the provider is removed.
	 */
	public void close() {
		stop();
	}

	/**
	 * Handles a button of the provider's own on the admin page.  Returns true
	 * if handled; this provider has no buttons.
	 */
	public boolean handleAdminFormSubmit(PrintWriter out, String action, boolean authenticated,
			HttpServletRequest req, HttpServletResponse resp) {
		return false;
	}

	/**
	 * Prints the provider's part of the admin page: the session state and its user.
	 */
	public void outputAdminFormElements(PrintWriter out) {
		Properties props = getAAAProperties();
		if (getAAASesionID() == null) {
			out.println("<div class='status'>No session is open.</div>");
			return;
		}
		// the session ID itself is the key to the user's data: the page doesn't show it
		out.println("<div class='status'>A session is open.</div>");
		if (props != null) {
			out.println("<div class='box'><table>");
			for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				String value = props.getProperty(name);
				out.println("<tr><td>" + AAAServiceManager.escapeHtml(name) + "</td><td>"
						+ AAAServiceManager.escapeHtml(value == null ? "" : value) + "</td></tr>");
			}
			out.println("</table></div>");
		}
	}

	/**
	 * Returns the certificate asked for by method (getCert,
	 * getEmailSignatureCert, getEmailEncryptionCert), or null when the
	 * provider holds none.
	 */
	public byte[] getCertificate(String method) {
		return null;
	}

	/**
	 * Returns the signature of text, or null when the provider holds no key.
	 */
	public String sign(String text) {
		return null;
	}
}
