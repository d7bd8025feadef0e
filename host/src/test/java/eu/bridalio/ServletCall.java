package eu.bridalio;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * A request (a POST unless set) to one of the product's servlets in this JVM, where no Xlet answers unless a test registers
 * one: its parameters, body and whether an admin is logged in, then the status set and what was written.
 */
public class ServletCall {

	public String method = "POST";
	public final Map<String, String> parameters = new HashMap<String, String>();
	public byte[] body = new byte[0];
	public boolean admin;
	/** The status the servlet set or sent, 0 if none. */
	public volatile int status;
	public final StringWriter written = new StringWriter();

	public ServletCall serve(HttpServlet servlet) throws Exception {
		// A logged-in admin's session reports userMode as 1; every other attribute reads as null.
		HttpSession session = (HttpSession) proxy(HttpSession.class,
				(name, args) -> "getAttribute".equals(name) && "userMode".equals(args[0]) ? Integer.valueOf(1) : null);
		final ByteArrayInputStream in = new ByteArrayInputStream(body);
		HttpServletRequest request = (HttpServletRequest) proxy(HttpServletRequest.class, (name, args) -> {
			switch (name) {
			case "getMethod":
				return method;
			case "getParameter":
				return parameters.get(args[0]);
			case "getSession":
				// Without admin, getSession returns null, so a guarded servlet sees no session.
				return admin ? session : null;
			case "getReader":
				// getReader and getInputStream share one stream, so bytes read through one are
				// gone for the other.
				return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			case "getInputStream":
				return new ServletInputStream() {
					public int read() {
						return in.read();
					}

					public boolean isFinished() {
						// Finished once no bytes are left in the body.
						return in.available() == 0;
					}

					public boolean isReady() {
						return true;
					}

					public void setReadListener(ReadListener listener) {
					}
				};
			default:
				return null;
			}
		});
		HttpServletResponse response = (HttpServletResponse) proxy(HttpServletResponse.class, (name, args) -> {
			if ("setStatus".equals(name) || "sendError".equals(name)) {
				// Both setStatus and sendError record the status, and a later call overwrites an
				// earlier one.
				status = ((Integer) args[0]).intValue();
			}
			// Every getWriter call wraps the same StringWriter, so all text lands in written.
			return "getWriter".equals(name) ? new PrintWriter(written) : null;
		});
		servlet.service(request, response);
		return this;
	}

	private static Object proxy(Class<?> type, BiFunction<String, Object[], Object> answer) {
		// Any method not answered returns null, so a servlet calling a method with a primitive
		// result gets a NullPointerException from the proxy.
		return Proxy.newProxyInstance(ServletCall.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> answer.apply(method.getName(), args));
	}
}
