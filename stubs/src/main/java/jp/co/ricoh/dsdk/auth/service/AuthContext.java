/*
 * Stand-in for the Ricoh device platform (DSDK): the device's own authentication context. It keeps
 * its listeners; this host has no authentication of its own that would call them.
 */
package jp.co.ricoh.dsdk.auth.service;

import java.util.Vector;

public class AuthContext {

	private final Vector listeners = new Vector();

	public boolean addAuthListener(AuthListener listener) {
		return listeners.add(listener);
	}

	public boolean removeAuthListener(AuthListener listener) {
		return listeners.remove(listener);
	}
}
