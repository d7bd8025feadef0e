/*
 * Stand-in for the Ricoh device platform (DSDK): the system registry, which knows the device
 * administrator's password. The host's configuration sets it as ricoh.admin.password.
 */
package jp.co.ricoh.dsdk.osgi.service.appManager;

import standin.Activator;

public class SystemRegistry {

	private static final SystemRegistry instance = new SystemRegistry();

	public static SystemRegistry getInstance() throws SysRegException {
		return instance;
	}

	public boolean checkPassword(String password) throws SysRegException {
		String adminPassword = Activator.getProperty("ricoh.admin.password");
		if (adminPassword == null) {
			throw new SysRegException("No device administrator password is set");
		}
		return adminPassword.equals(password);
	}
}
