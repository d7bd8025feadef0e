/*
 * Stand-in for the Ricoh device platform (DSDK): an event of the device's own authentication;
 * its result is 0 when it succeeded.
 */
package jp.co.ricoh.dsdk.auth.service;

public class LoginEvent {

	private final int result;

	public LoginEvent(int result) {
		this.result = result;
	}

	public int getResult() {
		return result;
	}
}
