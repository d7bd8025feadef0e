/*
 * Stand-in for the device's operation panel (/panel): a page of the stand-in host through which a
 * person signs on and off at the Xlet stand-in and presents a card to the card reader stand-in.
 */
package standin;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import standin.usb.CardReaderServices;

public class PanelServlet extends HttpServlet {

	private final XletStandIn xlet;

	public PanelServlet(XletStandIn xlet) {
		this.xlet = xlet;
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/html");
		resp.setCharacterEncoding("UTF-8");
		PrintWriter out = resp.getWriter();
		out.println("<html><head><title>Panel stand-in</title></head><body>");
		out.println("<h1>Panel stand-in</h1>");
		out.println("<form method='post' action='/panel'><input type='hidden' name='action' value='login'/>"
				+ "User id <input name='userId'/> Display name <input name='displayName'/>"
				+ " <input type='submit' value='Log in'/></form>");
		out.println("<form method='post' action='/panel'><input type='hidden' name='action' value='logout'/>"
				+ "<input type='submit' value='Log out'/></form>");
		out.println("<form method='post' action='/panel'><input type='hidden' name='action' value='card'/>"
				+ "Card number <input name='number'/> <input type='submit' value='Present card'/></form>");
		out.println("<h2>Xlet</h2><pre>");
		List lines = xlet.recentLines();
		for (int i = 0; i < lines.size(); i++) {
			out.println(((String) lines.get(i)).replace("&", "&amp;").replace("<", "&lt;"));
		}
		out.println("</pre></body></html>");
		out.close();
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String action = req.getParameter("action");
		if ("login".equals(action)) {
			String userId = value(req, "userId");
			if (userId.length() > 0) {
				xlet.login(userId, value(req, "displayName"));
			}
		} else if ("logout".equals(action)) {
			xlet.logout();
		} else if ("card".equals(action)) {
			String number = value(req, "number");
			if (number.length() > 0) {
				CardReaderServices.present(number);
			}
		}
		resp.sendRedirect("/panel");
	}

	private static String value(HttpServletRequest req, String name) {
		String value = req.getParameter(name);
		return value == null ? "" : value.trim();
	}
}
