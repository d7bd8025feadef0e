/*
 * Stand-in for the Ricoh device platform (DSDK): a failure of the system registry.
 */
package jp.co.ricoh.dsdk.osgi.service.appManager;

public class SysRegException extends Exception {

	public SysRegException(String message) {
		super(message);
	}
}
