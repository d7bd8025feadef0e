/*
 * Stand-in for the Ricoh device platform (DSDK): a listener of the device's own authentication.
 */
package jp.co.ricoh.dsdk.auth.service;

public interface AuthListener {

	void setUp(AuthSetUpEvent event);

	void release(AuthReleaseEvent event);

	void login(LoginEvent event);

	void logout(LogoutEvent event);

	int getPriority();
}
