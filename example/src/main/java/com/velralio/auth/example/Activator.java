/*
 * The AAA client example: a bundle that follows the panel sign-on through
 * com.velralio.auth.Authenticator and prints each login and logout.
 */
package com.velralio.auth.example;

import com.velralio.auth.Authenticator;
import com.velralio.auth.LoginListener;

import jp.co.ricoh.dsdk.service.util.ServerContext;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

	private Authenticator authenticator = null;
	private LoginListener listener = null;

	public void start(BundleContext bc) throws Exception {
		// The property is cast to String, so a non-String productId value fails here with a
		// ClassCastException.
		String productId = (String) ServerContext.getProperty(bc, "productId");
		authenticator = Authenticator.create(bc, productId);
		listener = new LoginListener() {
			public void login(String session) {
				// The user is fetched from the authenticator each time a login arrives, not stored
				// with the listener.
				System.out.println("AAA example: login, session " + session + ", user "
						+ authenticator.getUser());
			}

			public void logout() {
				System.out.println("AAA example: logout");
			}
		};
		authenticator.add(listener);
	}

	public void stop(BundleContext bc) throws Exception {
		// The null check turns stop into a no-op after a start that failed before create returned,
		// and after a second stop.
		if (authenticator != null) {
			authenticator.remove(listener);
			authenticator.close();
			authenticator = null;
		}
	}
}
