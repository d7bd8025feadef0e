/*
 * Stand-in for the Ricoh device platform (DSDK): an event of the device's own authentication;
 * its result is 0 when it succeeded.
 */
package jp.co.ricoh.dsdk.auth.service;

public class LogoutEvent {

	private final int result;

	public LogoutEvent(int result) {
		this.result = result;
	}

	public int getResult() {
		return result;
	}
}
