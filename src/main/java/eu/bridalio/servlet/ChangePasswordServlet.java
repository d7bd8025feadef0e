/*
 * Renders the password-change form for a logged-in administrator, together with the outcome of the
 * previous save taken from the succ parameter. Requests without a session, or whose session has no
 * non-zero userMode, are redirected to the login page before anything is written. The form posts
 * passwd1 and passwd2 to /sqet/SavePasswordServlet.
 */
package eu.bridalio.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet showing the form for changing the administrator password; the
 * password is stored by the {@link SavePasswordServlet}.
 */
public class ChangePasswordServlet extends HttpServlet
{

	/**
	 * Handles GET requests from the browser - delegates to processRequest().
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		processRequest(req, resp);
	}

	/**
	 * Handles POST requests from the browser - delegates to processRequest().
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		processRequest(req, resp);
	}

	protected void processRequest(HttpServletRequest req, HttpServletResponse resp)
			throws IOException
	{
		// getSession(false) avoids creating a session for an anonymous visitor; ConfigServlet sets
		// userMode to 1 after a correct password.
		HttpSession session = req.getSession(false);
		if ( session == null ) {
			resp.sendRedirect("/sqet/Login");
			return;
		}

		int userMode = 0;
		if ( session.getAttribute("userMode") != null ) {
			userMode = ((Integer) session.getAttribute("userMode")).intValue();
		}
		// A missing attribute leaves userMode at 0, so the absent case and an explicit 0 both end
		// at the login page.
		if ( userMode == 0 ) {
			resp.sendRedirect("/sqet/Login");
			return;
		}

		resp.setContentType("text/html");

		PrintWriter out = resp.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.println("<title>Change password</title>");
		out.println("</head>");
		out.println("<body>");

		// Any other succ value, or none, adds no message, so a first visit shows only the form.
		String succ = req.getParameter("succ");
		if ( "0".equals(succ) ) {
			out.println("<p><strong>Passwords don't match or are empty</strong></p>");
		} else if ( "1".equals(succ) ) {
			out.println("<p><strong>Password saved</strong></p>");
		} else if ( "2".equals(succ) ) {
			out.println("<p><strong>Password could not be saved</strong></p>");
		}

		out.println("<form method='post' action='/sqet/SavePasswordServlet'>");
		out.println("New password: <input type='password' name='passwd1'/><br/>");
		out.println("Repeat password: <input type='password' name='passwd2'/><br/>");
		out.println("<input type='submit' value='Save'/>");
		out.println("</form>");

		out.println("<br/><a href='/sqet/Config'>Configuration</a>");

		out.println("</body>");
		out.println("</html>");
		out.close();
	}
}
