package eu.bridalio.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet showing the login form of the administration pages. The password is
 * checked by the {@link ConfigServlet}.
 */
public class LoginServlet extends HttpServlet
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
		resp.setContentType("text/html");

		PrintWriter out = resp.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.println("<title>Login</title>");
		out.println("</head>");
		out.println("<body>");

		if ( "1".equals(req.getParameter("error")) ) {
			out.println("<p><strong>Wrong password</strong></p>");
		}

		out.println("<form method='post' action='/sqet/Config'>");
		out.println("Password: <input type='password' name='password'/>");
		out.println("<input type='submit' value='Login'/>");
		out.println("</form>");

		out.println("</body>");
		out.println("</html>");
		out.close();
	}
}
