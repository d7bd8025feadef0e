/*
 * Runs a single shared single-sign-on provider that plugs into an external AAA framework and keeps
 * the current user's session properties. A caller first calls register to publish the HTTP
 * services and add this provider to the service manager, then calls initSession and closeSession
 * around each user session, and finally calls unregister. The session properties are the only
 * mutable state: initSession builds them from the user data, getAAAProperties hands them out, and
 * closeSession clears them.
 */
package eu.bridalio.authentication;

import com.velralio.auth.provider.AAAProvider;
import com.velralio.auth.provider.AAAServiceManager;

import eu.bridalio.logger.Log;
import eu.bridalio.logger.LoggerFactory;

import java.util.Properties;

import org.osgi.service.http.HttpService;

public class DefaultSSOProvider extends AAAProvider implements SingleSignOnProvider{
	private static final String SERVLET_PRODUCT_ID = "320400100";
	/**
	 * A static logger shared by all instances, named by a fixed label rather than by the class.
	 */
	private static final Log log = LoggerFactory.getLogger("AAA Provider");
    private Properties sessionProperties;
    
	/**
	 * Eagerly created singleton; getInstance hands out this one object.
	 */
	private static final SingleSignOnProvider instance = new DefaultSSOProvider();
	
	public static SingleSignOnProvider getInstance() {
		return instance;
	}
	
	@Override
	public String getAAAProviderName() {
		return "SafeQ AAA Provider";
	}

	@Override
	public Properties getAAAProperties() {
		return sessionProperties;
	}

	@Override
	public Type getServiceType() {
		return AAA_ORIGINAL_TYPE;
	}

	@Override
	public void initSession(Properties aUser) {
		// A null user is logged and ignored, so no session is prepared and the stored properties
		// are left unchanged.
		if (aUser == null) {
			log.error("User is null, unable to init AAA session");
			return;
		}
		
		log.info("Preparing AAA session...");
		super.prepareSession();
		// The properties are assigned after prepareSession and before openSession, so they are
		// already set when the parent opens the session.
		sessionProperties = createSessionProperties(aUser);
		log.info("Opening AAA session for [" + sessionProperties + "]");
		super.openSession();
		log.info("Session successfully opened.");
	}
	
	@Override
	public void closeSession() {
		log.info("Closing AAA session...");
		// Cleared before the parent closes the session, so getAAAProperties returns null from this
		// point until the next initSession.
		sessionProperties = null;
		super.closeSession();
		log.info("Session successfully closed.");
	}

	@Override
	public void register(HttpService service) {
		// The HTTP services are registered before the provider is added; if the first call throws,
		// addProvider is never reached. Any Throwable is only logged, so a failed registration
		// does not reach the caller.
		try {
			log.debug("Registering HTTP services...");
			AAAServiceManager.getInstance().registerHttpServices(service, SERVLET_PRODUCT_ID);
			log.debug("HTTP services registered. Registering SafeQ AAA Provider...");
			AAAServiceManager.getInstance().addProvider(this);
			log.debug("SafeQ AAA Provider successfully registered.");
		} catch (Throwable t) {
			log.error("An unknown error occurred when registering AAA provider", t);
		}		
	}

	@Override
	public void unregister(HttpService service) {
		try {
			log.debug("Unregistering HTTP services...");
			AAAServiceManager.getInstance().unregisterHttpServices(service);
			log.debug("HTTP services unregistered. Unregistering SafeQ AAA Provider...");
			AAAServiceManager.getInstance().removeProvider(this);
			log.debug("SafeQ AAA Provider successfully unregistered.");
		} catch (Throwable t) {
			log.error("An unknown error occurred when unregistering AAA provider", t);
		}	
	}

	/**
	 * Copies only two entries into a new Properties, renaming the keys and defaulting missing ones
	 * to an empty string. For example, USER_ID=42 with no DISPLAY_NAME gives UserId=42 and
	 * DisplayName set to the empty string.
	 */
	private Properties createSessionProperties(Properties aUser) {
		Properties result = new Properties();
		
		result.put("DisplayName", aUser.getProperty("DISPLAY_NAME", ""));
		result.put("UserId", aUser.getProperty("USER_ID", ""));
		
		return result;
	}
}
