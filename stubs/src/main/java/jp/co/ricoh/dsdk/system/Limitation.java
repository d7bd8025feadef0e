/*
 * Stand-in for the Ricoh device platform (DSDK): what the device allows the app to do.
 * This host lets the app use the temporary folder.
 */
package jp.co.ricoh.dsdk.system;

public class Limitation {

	private static final Limitation instance = new Limitation();

	public static Limitation getInstance() {
		return instance;
	}

	public boolean canUseTemp() {
		return true;
	}
}
