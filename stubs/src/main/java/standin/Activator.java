/*
 * Stand-in for the Ricoh device platform (DSDK): starts the platform's stand-ins in the OSGi host:
 * the Xlet, the SAS manager app list and the panel page.
 */
package standin;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.http.HttpService;

public class Activator implements BundleActivator {

	private static final String LIST_APPS_PATH = "/dsdk/type2/SasManager/ListAppsServlet";
	private static final String PANEL_PATH = "/panel";

	private static BundleContext context;

	private XletStandIn xlet;
	private ServiceReference httpReference;
	private HttpService http;

	public void start(BundleContext bc) throws Exception {
		context = bc;
		xlet = new XletStandIn(bc);
		xlet.start();
		try {
			httpReference = bc.getServiceReference(HttpService.class.getName());
			if (httpReference == null) {
				throw new IllegalStateException("No HttpService: it must be active before the platform stand-in");
			}
			http = (HttpService) bc.getService(httpReference);
			http.registerServlet(LIST_APPS_PATH, new ListAppsServlet(), null, null);
			http.registerServlet(PANEL_PATH, new PanelServlet(xlet), null, null);
		} catch (Exception e) {
			stop(bc);
			throw e;
		}
	}

	public void stop(BundleContext bc) throws Exception {
		if (http != null) {
			unregister(LIST_APPS_PATH);
			unregister(PANEL_PATH);
			bc.ungetService(httpReference);
			http = null;
		}
		httpReference = null;
		if (xlet != null) {
			xlet.stop();
			xlet = null;
		}
	}

	private void unregister(String path) {
		try {
			http.unregister(path);
		} catch (IllegalArgumentException e) {
			// not registered
		}
	}

	/** A value of the host's configuration. */
	public static String getProperty(String name) {
		return context == null ? null : context.getProperty(name);
	}
}
