package eu.bridalio.servlet;

import eu.bridalio.logger.Logger;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet waking up the device and answering whether the XLET is ready.
 */
public class XletStatusServlet extends HttpServlet
{
	private static final String SUBSYS = "XletSS"; // max 6 char

	/**
	 * Handles GET requests - delegates to processRequest().
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		processRequest(req, resp);
	}

	/**
	 * Handles POST requests - delegates to processRequest().
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException
	{
		processRequest(req, resp);
	}

	/**
	 * The body is only XLET_READY or XLET_NOT_READY. It follows the boolean from wakeUpDevice and
	 * nothing else.
	 */
	protected void processRequest(HttpServletRequest req, HttpServletResponse resp)
			throws IOException
	{
		boolean ready = new DeviceAwakener().wakeUpDevice();
		String status = ready ? "XLET_READY" : "XLET_NOT_READY";
		Logger.writeMessage("Xlet status: " + status, SUBSYS, Logger.DEBUG);

		resp.setContentType("text/plain");
		PrintWriter out = resp.getWriter();
		// This uses print, not println, so clients get the exact status word with no line ending.
		out.print(status);
		out.close();
	}
}
