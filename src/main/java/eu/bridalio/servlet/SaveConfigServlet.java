/*
 * Takes settings posted by a logged-in web user, applies them to a new ConfigData built from the
 * shared ConfigServlet.configuration, makes that object the shared configuration and sends its
 * serialized form to the XLET. A request with no session, or with a userMode attribute that is
 * absent or 0, is redirected to the login page. Otherwise the browser returns to the configuration
 * page with succ=1 on success, or succ=3 when log_level is not an integer.
 */
package eu.bridalio.servlet;

import eu.bridalio.intercom.ConfigData;
import eu.bridalio.logger.Logger;
import eu.bridalio.net.XletCommander;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet responsible for updating the configuration data and sending the
 * configuration to the XLET.
 * 
 */
public class SaveConfigServlet extends HttpServlet
{
	private static final long serialVersionUID = 7519397244035569832L;
	private static final String SUBSYS = "SaveCS"; // max 6 char

	/**
	 * Empty contrutor.
	 */
	public SaveConfigServlet()
	{
		// Do nothing.
	}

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
		// Passing false means no session is created here, so a caller who never logged in has none
		// and is sent to login.
		HttpSession session = req.getSession(false);
		if ( session == null ) {
			resp.sendRedirect("/sqet/Login");
			return;
		}

		// A missing attribute counts as mode 0, the same as logged out.
		int userMode = 0;
		if ( session.getAttribute("userMode") != null ) {
			userMode = ((Integer) session.getAttribute("userMode")).intValue();
		}
		if ( userMode == 0 ) {
			resp.sendRedirect("/sqet/Login");
			return;
		}

		try {
			Logger.writeMessage("Received data from web: sfpfs="
					+ req.getParameter("sfpfs") + ", unknown_lang="
					+ req.getParameter("unknown_lang") + ", debug_memory="
					+ req.getParameter("debug_memory"), SUBSYS, Logger.DEBUG);

			boolean debugMemory = ((req.getParameter("debug_memory") != null) && req
					.getParameter("debug_memory").equals("1"));

			// Rotation defaults to on: an absent parameter gives true, while any value other than
			// "1", such as "0", gives false.
			boolean pdfRotationEnabled = ((req.getParameter("pdf_rotation") == null) || req
					.getParameter("pdf_rotation").equals("1"));

			// A value such as "abc" throws NumberFormatException before the shared configuration
			// is touched, so a bad form changes nothing and ends in succ=3.
			int logLevel = req.getParameter("log_level") != null ? Integer.parseInt(req
					.getParameter("log_level")) : Logger.DEBUG;

			ConfigData cData = new ConfigData(ConfigServlet.configuration);

			cData.setDebugMemory(debugMemory);
			cData.setPdfRotation(pdfRotationEnabled);
			cData.setLogLevel(logLevel);

			// The shared reference is only replaced after all three setters have run on the new
			// object.
			ConfigServlet.configuration = cData;
			Logger.writeMessage("Sending configuration data " + cData + " to the XLET", SUBSYS,
					Logger.DEBUG);
			XletCommander.sendMessages(cData.serialize(), SUBSYS);

			resp.sendRedirect("/sqet/Config?succ=1");
		} catch (NumberFormatException e) {
			Logger.writeMessage("Error parsing configuration data from the web interface", SUBSYS,
					Logger.ERROR);
			resp.sendRedirect("/sqet/Config?succ=3");
		}
	}
}
