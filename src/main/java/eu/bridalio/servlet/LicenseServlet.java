/*
 * Serves the licence page for both GET and POST through processRequest. A request with no session,
 * or whose session has no userMode or a userMode of 0, is redirected to the login page. Otherwise
 * the product and company names come from the rebranding values of the configuration held in
 * ConfigServlet's static field, and the version from ServletDalpConfigurationService. All three
 * are written into a small HTML page.
 */
package eu.bridalio.servlet;

import com.bridalio.safeq.terminal.rebranding.Rebranding;
import com.bridalio.safeq.terminal.rebranding.RebrandingValues;

import eu.bridalio.configuration.ServletDalpConfigurationService;
import eu.bridalio.intercom.ConfigData;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet showing the licence page: the product and its company for the
 * configured rebranding, and the servlet's version.
 */
public class LicenseServlet extends HttpServlet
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
		// getSession(false) creates no session, so a visitor who never logged in gets null here
		// rather than a new empty session.
		HttpSession session = req.getSession(false);
		if ( session == null ) {
			resp.sendRedirect("/sqet/Login");
			return;
		}

		int userMode = 0;
		if ( session.getAttribute("userMode") != null ) {
			// The attribute is cast to Integer, so a value of another type throws a
			// ClassCastException.
			userMode = ((Integer) session.getAttribute("userMode")).intValue();
		}
		if ( userMode == 0 ) {
			resp.sendRedirect("/sqet/Login");
			return;
		}

		ConfigData cData = ConfigServlet.configuration;
		// Until ConfigServlet holds a configuration, the page shows the values for
		// Rebranding.NONE.
		Rebranding rebranding = (cData == null) ? Rebranding.NONE : cData.getSystemRebranding();
		Map values = RebrandingValues.getValues(rebranding);
		String productName = (String) values.get(RebrandingValues.PRODUCT_NAME_PLACEHOLDER);
		String companyName = (String) values.get(RebrandingValues.COMPANY_NAME_PLACEHOLDER);
		String version = ServletDalpConfigurationService.getInstance().getVersion();

		resp.setContentType("text/html");

		PrintWriter out = resp.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.println("<title>Licence</title>");
		out.println("</head>");
		out.println("<body>");
		out.println("<strong>Product:</strong> " + productName + "<br/>");
		out.println("<strong>Company:</strong> " + companyName + "<br/>");
		out.println("<strong>Version:</strong> " + version + "<br/>");
		out.println("</body>");
		out.println("</html>");
		out.close();
	}
}
