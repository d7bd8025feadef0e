/*
 * Stand-in for the Ricoh device platform (DSDK): an app's dalp values. They are set in the host's
 * configuration as dalp.<bundle symbolic name>.<name>; "arguments" is split at white space and
 * "home" is the app's folder, made if it is missing.
 */
package jp.co.ricoh.dsdk.service.util;

import java.io.File;

import org.osgi.framework.BundleContext;

public class ServerContext {

	public static Object getProperty(BundleContext context, String name) {
		String value = context.getProperty("dalp." + context.getBundle().getSymbolicName() + "." + name);
		if ("arguments".equals(name)) {
			return value == null ? new String[0] : value.trim().split("\\s+");
		}
		if ("home".equals(name) && value != null) {
			new File(value).mkdirs();
		}
		return value;
	}
}
