package com.velralio.auth.provider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jp.co.ricoh.dsdk.osgi.service.appManager.SysRegException;
import jp.co.ricoh.dsdk.osgi.service.appManager.SystemRegistry;
import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;

import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

/**
 * Description:
 *   This class is the central controller for the AAA Service Bundle.  It offers a
 *   few services, such as an AAA provider repository and input/output, and it is
 *   responsible for notifying the registered clients when a session opens or closes.
 *
 *   This class is a singleton, obtained through getInstance().
 *
 */
public class AAAServiceManager {

	private static final String serviceRootUrl = "/aaa";

	private AAAProvider aaaProvider = null;
	private Map serviceMap = new HashMap();
	private String productId;
	private String productIdSearchKey = "<productid>";

	//
	// receivers is a "cache" of notification recepients.
	//
	private Vector receivers = new Vector();
	private static AAAServiceManager serviceInstance = null;
	private SimpleHtmlLog simpleLog = null;
	//
	// servlets is a list of registered servlet URIs, which need to be unregistered
	// when the service unregisters.
	//
	private Vector servlets = new Vector();

	/**
	 * Creates the single instance on the first call; every later call returns that same object.
	 */
	public static AAAServiceManager getInstance() {
		if (serviceInstance == null) {
			serviceInstance = new AAAServiceManager();
		}
		return serviceInstance;
	}

	/**
	 * Singleton constructor; use getInstance().
	 */
	private AAAServiceManager() {
	}

	/**
	 * The root URL for the AAA Servers web interface.  (The path on the server
	 * under which all of its servlets and resources are registered.)
	 */
	String getServiceRootUrl() {
		return serviceRootUrl;
	}

	/**
	 * Provides a simple logging capability for use by the AAAServiceManager and
	 * concrete providers.
	 */
	public void log(String line) {
		// The buffer is created on the first log call, so the admin page shows no log section
		// until something has been logged.
		if (simpleLog == null) {
			simpleLog = new SimpleHtmlLog();
		}
		simpleLog.log(line);
	}

	/**
	 * Registers a new client for receiving notifications of the allowed session
	 * handles.  It immediately sends the clientID the key to the existing
	 * session in the case of an open session.
	 * @param clientID client ID
	 */
	public void register(String clientID) {
		// A client that registers while a session is open is sent "login:" with that session ID at
		// once, so it does not have to wait for the next session to open.
		AAAProvider activeProvider = getAAAProvider();
		if (activeProvider != null && activeProvider.getAAASesionID() != null) {
			notifyOneClientSessionOpened(clientID, activeProvider.getAAASesionID());
		}
		// Vector.add accepts duplicates, so an ID registered twice gets every notification twice,
		// and one unregister call removes only its first entry.
		receivers.add(clientID);
	}

	/**
	 * Sends a notification message to a client that an AAA user session has opened.
	 * @param clientID receivers ID
	 * @param sessionID user session ID
	 */
	private void notifyOneClientSessionOpened(String clientID, String sessionID) {
		ComManager.getInstance().sendMessage(clientID, "login:" + sessionID);
	}

	/**
	 * Sends a notification to one client that the current session has closed.
	 * @param clientID receivers ID
	 */
	private void notifyOneClientSessionClosed(String clientID) {
		ComManager.getInstance().sendMessage(clientID, "logout");
	}

	/**
	 * Unregisters a client from receiving notifications.
	 * @param clientID receivers ID
	 */
	public void unregister(String clientID) {
		receivers.remove(clientID);
	}

	/**
	 * Go through the receivers list and notify all of the client processes.  The
	 * notifyOneClientSessionOpened will actually send the user key.
	 * @param sessionID the session ID
	 */
	public void notifySessionOpened(String sessionID) {
		// Clients are notified in the order in which they registered.
		for (int r = 0; r < receivers.size(); r++) {
			String clientID = (String) receivers.get(r);
			notifyOneClientSessionOpened(clientID, sessionID);
		}
	}

	/**
	 * Go through the receivers list and notify all of the client processes.
	 */
	public void notifySessionClosed() {
		for (int r = 0; r < receivers.size(); r++) {
			String clientID = (String) receivers.get(r);
			notifyOneClientSessionClosed(clientID);
		}
	}

	/**
	 * Get the active AAA service provider.
	 */
	public AAAProvider getAAAProvider() {
		return aaaProvider;
	}

	/**
	 * Register an AAA service provider with the manager, allowing the
	 * AAA service to access it and its status, and for the first
	 * registered service to automatically activate.  If a service of
	 * the same name is already registered, the old service will be removed.
	 */
	public void addProvider(AAAProvider theService) {
		// Providers are keyed by getAAAProviderName(). An existing provider with the same name is
		// closed first; if it was active, another remaining provider is selected before the new
		// one is even in the map.
		AAAProvider existingService = getProvider(theService.getAAAProviderName());
		if (existingService != null) {
			removeProvider(existingService);
		}
		serviceMap.put(theService.getAAAProviderName(), theService);
		// The new provider becomes active only when nothing else is active, for example when it is
		// the first provider added.
		if (aaaProvider == null) {
			selectProvider(theService);
		}
	}

	/**
	 * Removes an AAA service provider from the manager, identified by its
	 * service name.  If the service is currently active, the manager will
	 * select a new service automatically.
	 */
	public void removeProvider(String serviceName) {
		removeProvider(getProvider(serviceName));
	}

	/**
	 * Removes an AAA service provider from the manager, identified by the
	 * service itself.
	 */
	public void removeProvider(AAAProvider removedService) {
		if (removedService != null) {
			serviceMap.remove(removedService.getAAAProviderName());

			if (aaaProvider == removedService) {
				AAAProvider replacementService = null;
				// HashMap key order decides which provider takes over, not the order of
				// registration. With none left, selectProvider(null) only stops the removed
				// provider and leaves no provider active.
				if (serviceMap.size() > 0) {
					String[] remainingServiceNames = providerNames();
					replacementService = getProvider(remainingServiceNames[0]);
				}
				selectProvider(replacementService);
			}

			// When the removed provider was active, it has already been stopped by selectProvider
			// before it is closed here.
			removedService.close();
		}
	}

	/**
	 * Convenience routine to remove all AAA providers.
	 */
	public void removeAllProviders() {
		// Stops the active provider before every provider is closed.
		selectProvider(null);
		for (Iterator iter = serviceMap.values().iterator(); iter.hasNext();) {
			AAAProvider removedService = (AAAProvider) iter.next();
			removedService.close();
		}
		serviceMap = new HashMap();
	}

	/**
	 * Returns an AAA provider, identified by its name.
	 */
	public AAAProvider getProvider(String serviceName) {
		return (AAAProvider) serviceMap.get(serviceName);
	}

	/**
	 * Selects a new AAA provider for use by the application.  If the new provider
	 * fails to start, the original provider is restarted.
	 */
	public boolean selectProvider(AAAProvider theService) {
		// The old provider is stopped before the new one starts. If the new one fails, the old one
		// is restarted. If that restart fails as well, no provider is active.
		AAAProvider originalProvider = aaaProvider;

		// Selecting the provider that is already active does nothing and returns false.
		if (aaaProvider != theService) {
			if (originalProvider != null) {
				originalProvider.stop();
			}
			aaaProvider = null;
			if (theService != null) {
				if (theService.start()) {
					aaaProvider = theService;
				} else if (originalProvider != null && originalProvider.start()) {
					aaaProvider = originalProvider;
				}
			}
		}

		// True whenever the active provider changed, including a change to none. Example: A is
		// active, B fails and A restarts gives false. If A also fails, the result is null, so the
		// method returns true.
		return (aaaProvider != originalProvider);
	}

	/**
	 * Returns an array containing the names of all registered AAA providers.
	 */
	public String[] providerNames() {
		// Names come back in HashMap order, which is not fixed.
		return (String[]) serviceMap.keySet().toArray(new String[serviceMap.size()]);
	}

	/**
	 * Register http service( servlet and servlet resources ) with the HttpService
	 * provided by DSDK platform.
	 * <p>
	 * Note, registerServlet throws NamespaceException in the case of a namespace/
	 * alias conflict.
	 * </p>
	 * @param httpService http service provided by DSDK platform
	 * @param productid product ID
	 */
	public void registerHttpServices(HttpService httpService, String productid)
			throws ServletException, NamespaceException {
		productId = productid;
		// The admin page is served at the root URL; each REST servlet is registered under its own
		// servletUrl().
		registerServlet(httpService, new AdminPageServlet(this));
		registerServlet(httpService, new AAARestServlet("user"));
		registerServlet(httpService, new AAARestServlet("cert"));
		registerServlet(httpService, new AAARestServlet("sign"));
		registerServlet(httpService, new AAARestServlet("register"));
		registerServlet(httpService, new AAARestServlet("unregister"));
		registerServlet(httpService, new AAARestServlet("credentialinfo"));
		// Requests to /aaa/img and /aaa/css are served from the bundle paths /img and /css.
		httpService.registerResources(getServiceRootUrl() + "/img", "/img", null);
		httpService.registerResources(getServiceRootUrl() + "/css", "/css", null);
		// The broadcast goes out only after every servlet and resource is registered. If a
		// registration throws, nothing is broadcast, and the aliases already registered stay
		// listed in servlets.
		sendBroadcastMessage("AUTH_AVAILABLE");
	}

	/**
	 * Unregister http service( servlet and servlet resources ).
	 * @param httpService http service provided by DSDK platform
	 */
	public void unregisterHttpServices(HttpService httpService) {
		// Other applications are told before the servlets disappear.
		sendBroadcastMessage("AUTH_QUIT");
		//
		// Unregister all the servlets that were registered...
		//
		for (int s = 0; s < servlets.size(); s++) {
			String servlet = (String) servlets.get(s);
			httpService.unregister(servlet);
		}
		httpService.unregister(getServiceRootUrl() + "/img");
		httpService.unregister(getServiceRootUrl() + "/css");
		servlets.removeAllElements();
		// Receivers are dropped too, so clients must register again after the services are
		// registered anew.
		receivers.removeAllElements();
	}

	/**
	 * Creates and registers an AAAServlet to the http service.  Remembers the URL
	 * of the servlet so that it can be removed later, if necessary.
	 */
	private void registerServlet(HttpService httpService, AAAServlet aaaServlet)
			throws ServletException, NamespaceException {
		// The URL is recorded only after registration succeeds, so unregisterHttpServices
		// unregisters only aliases that exist.
		httpService.registerServlet(aaaServlet.servletUrl(), aaaServlet, null, null);
		servlets.add(aaaServlet.servletUrl());
	}

	/**
	 * Check the device administration password
	 */
	private boolean checkAdminPassword(String password) {
		// Returns false when there is no registry, when the password does not match, or when the
		// registry throws SysRegException.
		boolean authenticated = false;

		try {
			SystemRegistry systemRegistry = SystemRegistry.getInstance();

			if (systemRegistry != null && systemRegistry.checkPassword(password)) {
				authenticated = true;
			}
		} catch (SysRegException e) {
			// In the case of any exception authenticated will be false;
		}

		return authenticated;
	}

	/**
	 * Escapes the characters that are special in HTML text.
	 */
	static String escapeHtml(String text) {
		// Example: "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;". A null text throws
		// NullPointerException.
		StringBuffer escaped = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': escaped.append("&lt;"); break;
			case '>': escaped.append("&gt;"); break;
			case '&': escaped.append("&amp;"); break;
			case '"': escaped.append("&quot;"); break;
			case '\'': escaped.append("&#39;"); break;
			default: escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Administration / test page for the AAA service.
	 */
	static class AdminPageServlet extends AAAServlet {

		//
		// This servlet returns an HTML page for selecting the active
		// provider and for handling the active provider's admin form.
		//

		private final AAAServiceManager manager;

		AdminPageServlet(AAAServiceManager manager) {
			this.manager = manager;
		}

		public String servletUrl() {
			return manager.getServiceRootUrl();
		}

		//
		// Because the page we generate is all a form, we handle POSTS
		// exactly the same as GETs.
		//
		public void doPost(HttpServletRequest req, HttpServletResponse resp)
				throws ServletException, IOException {
			doGet(req, resp);
		}

		public void doGet(HttpServletRequest req, HttpServletResponse resp)
				throws ServletException, IOException {

			PrintWriter out = resp.getWriter();

			//
			// Build the form url from the local host address and the servlet
			// path of the original request.
			//
			String url = new URL("https", InetAddress.getLocalHost().getHostAddress(), 51443,
					req.getServletPath()).toString();

			//
			// Begin HTML document output
			//
			out.println("<html>");

			out.println("<head>");
			out.println("<title>AAA Service Manager: Admin Page</title>");
			out.println("<link href='css/common.css' type='text/css' rel='stylesheet'>");
			out.println("<style type='text/css'>");
			out.println("body { background-color:#DFEAF5; margin: 0; border:0; font-family: osaka, verdana, arial, helvetica, sans-serif, 'MS UI Gothic'; }");
			out.println("label { width: 150px; }");
			out.println(".status { border-style: solid; border-color: green; border-width: 2px; background-color: #b4dfa5; padding: 5px; margin-bottom: 5px; }");
			out.println(".warning { border-style: solid; border-color: yellow; border-width: 2px; background-color: #eef6ab; padding: 5px; margin-bottom: 5px; }");
			out.println(".error { border-style: solid; border-color: red; border-width: 2px; background-color: #dfa6a6; padding: 5px;  margin-bottom: 5px; }");
			out.println(".even { background-color: #eee; padding: 2px; }");
			out.println(".odd { background-color: #ddd; padding: 2px; }");
			out.println(".page { border-style: solid; border-color: black; border-width: 1px; background-color: #fff; padding: 10px;  margin: 20px; width: 600px; }");
			out.println("div.box { padding: 4px; width: 400px; border: 1px; border-style: dashed; }");
			out.println("div.box td { width: 150px; }");
			out.println("</style>");
			out.println("<script type='text/javascript'>");
			out.println("function toggleBlock(a){");
			out.println("  var e=document.getElementById(a);");
			out.println("  if(!e)return true;");
			out.println("  if(e.style.display=='none'){");
			out.println("    e.style.display='block'");
			out.println("  } else {");
			out.println("    e.style.display='none'");
			out.println("  }");
			out.println("  return true;");
			out.println("}");
			out.println("</script>");
			out.println("</head>");

			out
					.println("<body bgcolor='#FFFFFF' leftmargin='0' topmargin='0' rightmargin='0'>");
			out.println("<div class='page'>");
			out.println("<h1>AAA Service Manager: Admin Page</h1>");

			// Any exception while handling an action is shown inline, and the rest of the page is
			// still rendered.
			try {
				//
				// If it was a POST request, we'll be handling a submit event from
				// the page.  Let's see which one.
				//
				String action = req.getParameter("action");
				if (action != null) {
					//
					// Did the user select a new service?  If so, the password parameter
					// should be set.
					//
					if (action.equals("Select Service")) {
						String password = req.getParameter("password");
						// A missing password counts as a failed check.
						boolean hasAuthentication = (password != null);
						boolean authenticated = false;
						if (hasAuthentication) {
							authenticated = manager.checkAdminPassword(password);
						}

						if (!authenticated) {
							out.println("<div class='error'>Error:  incorrect admin password.</div>");
						} else {
							//
							// Yes, the new service was selected, and the password was correct.
							//
							AAAProvider newProvider = manager.getProvider(req
									.getParameter("service"));
							// An unknown service name produces no message at all.
							if (newProvider != null) {
								if (newProvider == manager.getAAAProvider()) {
									out.println("<div class='warning'>Note:  selected provider already activated; no action taken.</div>");
								} else {
									boolean selectionChanged = manager.selectProvider(newProvider);
									if (!selectionChanged) {
										out.println("<div class='error'>Error:  provider did not initialize.</div>");
									}
								}
							}
						}
					} else if (manager.getAAAProvider() != null) {
						//
						// Some other button was clicked.  Pass this on to the
						// active provider to handle.
						//
						String password = req.getParameter("password");
						// The provider is told whether the password was checked and accepted;
						// whether the action needs it is up to the provider.
						boolean hasAuthentication = (password != null);
						boolean authenticated = false;
						if (hasAuthentication) {
							authenticated = manager.checkAdminPassword(password);
						}

						boolean handled = manager.getAAAProvider().handleAdminFormSubmit(out, action,
								authenticated, req, resp);
						if (!handled) {
							//
							// The button wasn't a provider select or a provider button.
							// It must be down to the password check...
							//
							if (hasAuthentication && !authenticated) {
								out.println("<div class='error'>Error:  incorrect admin password.</div>");
							} else {
								// The action text comes from the request and is escaped before it
								// is echoed.
								out.println("<div class='warning'>Form button \"" + escapeHtml(action)
										+ "\" not handled by AAA provider "
										+ manager.getAAAProvider().getAAAProviderName() + ".</div>");
							}
						}
					}
				}

			} catch (Exception e) {
				out.println("<div class='error'>Exception thrown during form submit: "
						+ e.toString() + "</div>");
				e.printStackTrace();
			}

			out.println("<form method=\"post\" action=\"" + url + "\">");

			//
			// No point allowing the selection of the service if there's only one
			// to choose from!
			//
			String[] aaaProviderNames = manager.providerNames();
			// The selector appears when there is a choice: more than one provider, or at least one
			// provider with none active. Example: one provider that is inactive gives 1 > 0, so
			// the selector is shown. One provider that is active gives 1 > 1, so only its name is
			// shown.
			if (aaaProviderNames.length > (manager.getAAAProvider() == null ? 0 : 1)) {
				out.println("<select name=\"service\">");
				for (int i = 0; i < aaaProviderNames.length; i++) {
					boolean isSelected = (manager.getAAAProvider() != null)
							&& (manager.getAAAProvider().getAAAProviderName()
									.equals(aaaProviderNames[i]));

					out.println("<option " + (isSelected ? "SELECTED" : "") + " value=\""
							+ aaaProviderNames[i] + "\">" + aaaProviderNames[i] + "</option>");
				}
				out.println("</select>");
				out.println("<input type=\"password\" name=\"password\"></input>");
				out.println("<input type=\"submit\" name=\"action\" value=\"Select Service\"></input>");
			} else if (manager.getAAAProvider() != null) {
				out.println("<h3>" + manager.getAAAProvider().getAAAProviderName() + "</h3>");
			}

			out.println("<hr />");

			if (manager.getAAAProvider() != null) {
				manager.getAAAProvider().outputAdminFormElements(out);
			} else {
				out.println("<div class='error'>Error:  no active authentication provider available.</div>");
			}

			out.println("<br />");
			if (manager.simpleLog != null && manager.simpleLog.lines() > 0) {
				out.println("<br/><b><a href='#' onclick=\"return toggleBlock('log')\">Log:</a></b><br />");
				out
						.println("<div id='log' style='font-size: 0.8em; border-style: solid; border-color: #777; text-color: #777; border-width: 1px; margin-top: 5px; display:block';>");

				manager.simpleLog.print(out);

				out.println("</div>");
			}

			out.println("</form>");

			out.println("</div></body>");
			out.println("</html>");
			out.close();
		}
	}

	/**
	 * Fetches the list of installed applications and sends the message to each
	 * of their product IDs.
	 */
	void sendBroadcastMessage(String message) {
		// Posts a request to the local application list service and sends the message to every
		// product ID in the reply. Connection or read errors are printed, and then no message is
		// sent.
		URL u = null;
		URLConnection uc = null;
		OutputStreamWriter os = null;
		InputStream content = null;
		BufferedReader in = null;
		try {
			u = new URL("http://localhost:8080/dsdk/type2/SasManager/ListAppsServlet");
			uc = u.openConnection();
			uc.setDoOutput(true);
			os = new OutputStreamWriter(uc.getOutputStream());
			os.write("cmd=list&status=installed");
			os.flush();

			content = uc.getInputStream();

			in = new BufferedReader(new InputStreamReader(content));

			StringBuffer strBuf = new StringBuffer();
			String str;
			// readLine drops the line breaks, so the reply is searched as one joined string.
			while ((str = in.readLine()) != null) {
				strBuf.append(str);
			}

			sendBroadcastMessageToProductId(strBuf.toString(), message);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Errors while closing are ignored, because the broadcast is already done or has
			// already failed.
			try {
				if (in != null) {
					in.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
			in = null;
			u = null;
			uc = null;
			os = null;
			content = null;
		}
	}

	private void sendBroadcastMessageToProductId(String mfpInfoString, String message) {
		int index = 0;
		int endIndex = 0;
		String pid = "";
		// Each occurrence of the search key starts one ID, which runs up to the next "</".
		// Example: "<productid>123</productid>" sends the message to "123". The search resumes one
		// character past the previous match.
		while ((index = mfpInfoString.indexOf(productIdSearchKey, index + 1)) != -1) {
			try {
				endIndex = mfpInfoString.indexOf("</", index + 1);
				pid = mfpInfoString.substring(index + productIdSearchKey.length(), endIndex);
				// A failure for one ID is swallowed, so the remaining IDs are still sent the
				// message.
				ComManager.getInstance().sendMessage(pid, message);
			} catch (Exception e) {
			}
		}
	}
}
