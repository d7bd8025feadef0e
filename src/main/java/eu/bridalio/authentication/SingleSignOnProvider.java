/*
 * Contract for opening and closing a user session from Properties and for registering with an OSGi
 * HttpService.
 */
package eu.bridalio.authentication;

import java.util.Properties;

import org.osgi.service.http.HttpService;

public interface SingleSignOnProvider {
	public void initSession(Properties aUser);
	public void closeSession();
	
	public void register(HttpService httpService);
	public void unregister(HttpService httpService);
}
