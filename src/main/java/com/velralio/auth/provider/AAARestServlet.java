/*
 * Serves one named method of the AAA REST interface under the service root URL, answering GET
 * exactly as POST. The multipart body is parsed once; a body that fails to parse just leaves no
 * arguments, so each branch fails on its missing value with its own status. register and
 * unregister pass an id to the manager. user, credentialinfo and sign answer only for the session
 * ID currently open at the active provider, while cert needs only a provider and a method name.
 * Property answers are written in Properties.store format.
 */
package com.velralio.auth.provider;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Description:
 *   This servlet answers one method of the AAA REST interface, at
 *   /aaa/rest/<name>, for the com.velralio.auth.Authenticator client.
 *   The arguments come as a multipart/form-data post; a failure is an
 *   HTTP error status.
 */
class AAARestServlet extends AAAServlet {

	/**
	 * The method name this instance answers, fixed at construction; a name outside the six handled
	 * gives 404.
	 */
	private final String name;

	AAARestServlet(String name) {
		this.name = name;
	}

	public String servletUrl() {
		return AAAServiceManager.getInstance().getServiceRootUrl() + "/rest/" + name;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		doPost(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		//
		// A body that does not parse (such as the empty multipart that the
		// Authenticator posts without a session) has no parameters.
		//
		Multipart args = null;
		try {
			args = new Multipart(req);
		} catch (IOException e) {
			args = null;
		} catch (RuntimeException e) {
			args = null;
		}

		// The provider is looked up on each call and may be null; every branch that uses it checks
		// for null before calling it.
		AAAServiceManager manager = AAAServiceManager.getInstance();
		AAAProvider provider = manager.getAAAProvider();

		if (name.equals("register") || name.equals("unregister")) {
			String id = value(args, "id");
			// A missing id gives 400; otherwise the manager is told, and the answer is the text
			// "OK".
			if (id == null) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			if (name.equals("register")) {
				manager.register(id);
			} else {
				manager.unregister(id);
			}
			resp.setContentType("text/plain");
			resp.getWriter().print("OK");
		} else if (name.equals("user")) {
			// The user's properties are given only when the posted session equals the open session
			// ID; no provider, no session, a closed session or null properties all give 403.
			Properties props = isOpenSession(provider, value(args, "session"))
					? provider.getAAAProperties() : null;
			if (props == null) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			writeProperties(resp, props);
		} else if (name.equals("credentialinfo")) {
			String session = value(args, "session");
			Properties props = isOpenSession(provider, session) ? provider.getAAAProperties() : null;
			if (props == null) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			// The answer carries Status, the session as posted and, when the user properties hold
			// one, UserId; no other user property is passed on.
			Properties info = new Properties();
			info.setProperty("Status", "OK");
			info.setProperty("SessionId", session);
			if (props.getProperty("UserId") != null) {
				info.setProperty("UserId", props.getProperty("UserId"));
			}
			writeProperties(resp, info);
		} else if (name.equals("cert")) {
			String method = value(args, "method");
			// No session is checked here: the certificate depends only on the provider and the
			// method name, and null from either gives 404.
			byte[] cert = (provider == null || method == null) ? null : provider.getCertificate(method);
			if (cert == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			resp.setContentType("application/pkix-cert");
			resp.setContentLength(cert.length);
			OutputStream out = resp.getOutputStream();
			out.write(cert);
			out.flush();
		} else if (name.equals("sign")) {
			String s = value(args, "s");
			// Signing needs the open session and a value for s; a provider holding no key returns
			// null, which gives 404 just as a failed check does.
			String signature = (!isOpenSession(provider, value(args, "session")) || s == null) ? null
					: provider.sign(s);
			if (signature == null) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			resp.setContentType("text/plain");
			resp.getWriter().print(signature);
		} else {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	/**
	 * Returns the value of a parameter, or null when it is missing.
	 */
	private static String value(Multipart args, String name) {
		// Null args, from a body that did not parse, reads as every parameter missing.
		Multipart.Part part = (args == null) ? null : args.getParameter(name);
		return part == null ? null : part.getValue();
	}

	/**
	 * Checks that session is the open session of the active provider.
	 */
	private static boolean isOpenSession(AAAProvider provider, String session) {
		// The session is compared with the provider's current ID, so one that was closed or
		// replaced since the client got it no longer matches.
		return provider != null && session != null && session.equals(provider.getAAASesionID());
	}

	private static void writeProperties(HttpServletResponse resp, Properties props) throws IOException {
		// Properties.store writes ISO-8859-1 with escapes for other characters, hence the charset;
		// even with a null comment it still writes a date comment line first.
		resp.setContentType("text/plain; charset=ISO-8859-1");
		OutputStream out = resp.getOutputStream();
		props.store(out, null);
		out.flush();
	}
}
