package com.velralio.auth;

/**
 * Description:
 *   A client's listener for AAA session notifications, added through
 *   {@link Authenticator#add(LoginListener)}.
 */
public interface LoginListener {

	/**
	 * Called when a user session opens.
	 * @param sessionId the session ID, for use with the Authenticator
	 */
	void login(String sessionId);

	/**
	 * Called when the user session closes.
	 */
	void logout();
}
