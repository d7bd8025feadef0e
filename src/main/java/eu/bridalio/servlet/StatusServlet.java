/*
 * Builds an HTML status page for a logged-in user. It lists downloadable servlet log files, the
 * log files reported by the XLET, and every JVM system property. To learn the XLET's logs it
 * clears the shared logFilesFromXlet, sends LOGS, then polls that field once a second until
 * setLogFilesFromXlet supplies a value or the wait runs out. Both lists are semicolon-separated
 * file names, where NONE or null produces no links. Each name becomes a DownloadLog link, and
 * buttons point to DeleteLogs.
 */
package eu.bridalio.servlet;

import eu.bridalio.logger.Logger;
import eu.bridalio.net.XletCommander;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class StatusServlet extends HttpServlet
{
	// maximum time to wait for logs from XLET - in milliseconds.
	private static final int WAIT_FOR_LOGS = 10000;
	/**
	 * The field is volatile so that a value stored by the thread that delivers the XLET reply is
	 * seen by the polling request thread. Being static, it is shared by all concurrent requests,
	 * and each new request clears it again.
	 */
	private static volatile String logFilesFromXlet = null;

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
		// The field is cleared before LOGS is sent, so a reply that arrives quickly cannot be
		// wiped out, and a list left over from an earlier request is not taken as this request's
		// answer.
		logFilesFromXlet = null; // wait for the XLET's answer to this request
		XletCommander.sendMessage("LOGS", "StatusServlet");

		HttpSession session = req.getSession(false);
		if ( session == null ) {
			resp.sendRedirect("/sqet/Login");
			return;
		}

		int userMode = 0;
		if ( session.getAttribute("userMode") != null ) {
			userMode = ((Integer) session.getAttribute("userMode")).intValue();
		}
		if ( userMode == 0 ) {
			resp.sendRedirect("/sqet/Login");
			return;
		}

		resp.setContentType("text/html");

		PrintWriter out = resp.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.println("<title>Thread State</title>");
		out
				.println("<style>a.btn { text-align:center; line-height: 25px; white-space:nowrap; margin:4px; padding:2px 20px 2px 20px; border: 1px solid #868686;background-color:#F1F1F1; color: #000000;}a.btn { padding-left:20px; text-decoration: none;}  a.btn:hover { border: 1px solid #000000; background-color:#FFD6BF; color:#000000; text-decoration: none; } ");
		out
				.println("table.props {border-width: 1px 1px 1px 1px; border-spacing: 0px; border-style: outset outset outset outset;border-color: gray gray gray gray;  border-collapse: separate;  background-color: white; } table.props th {  border-width: 1px 1px 1px 1px; padding: 1px 1px 1px 1px;  border-style: inset inset inset inset; border-color: gray gray gray gray; background-color: white; -moz-border-radius: 0px 0px 0px 0px;}table.props td {  border-width: 1px 1px 1px 1px; padding: 1px 1px 1px 1px; border-style: inset inset inset inset; border-color: gray gray gray gray; background-color: white;  -moz-border-radius: 0px 0px 0px 0px;}</style>");
		out.println("</head>");
		out.println("<body>");

		/* Logs from servlet */
		out.println("<strong>Logs from servlet:</strong><br/>");
		String logFilesFromServlet = Logger.getExistingLogFiles();
		if ( !"NONE".equals(logFilesFromServlet) && (logFilesFromServlet != null) ) {
			// Empty tokens are skipped, so "a.log;;b.log" yields two links.
			StringTokenizer st = new StringTokenizer(logFilesFromServlet, ";", false);
			while (st.hasMoreTokens()) {
				String file = st.nextToken();
				// The file name is URL-encoded for the query string, while the link text shows it
				// unchanged.
				out.println("<a href='/sqet/DownloadLog?log=" + URLEncoder.encode(file)
						+ "' target='blank'>" + file + "</a><br/>");
			}
		}
		out.println("<BR/><a class='btn' href='/sqet/DeleteLogs?what=servlet'>Delete servlet logs</a>");

		/* Logs from xlet */
		out.println("<BR/><BR/><strong>Logs from xlet:</strong><br/>");
		long start = System.currentTimeMillis();
		// The loop sleeps before each check, so the page waits at least one second. It stops once
		// the field is set or more than WAIT_FOR_LOGS ms have passed after a sleep, which is
		// roughly eleven one-second sleeps in the worst case.
		while (logFilesFromXlet == null) {
			try {
				Thread.sleep(1000); // we need to give a chance to system
									// to...
			} catch (InterruptedException e) {
				// Nothing to do here, just take another looks at the xlet's
				// value
			}

			/* Do not wait forever - if we get nothing, we stop. */
			if ( (System.currentTimeMillis() - start) > WAIT_FOR_LOGS ) {
				break;
			}
		}
		// After a timeout the field is still null, so no XLET links are written, but the delete
		// button below is still shown.
		if ( logFilesFromXlet != null && !"NONE".equals(logFilesFromXlet) ) {
			StringTokenizer st = new StringTokenizer(logFilesFromXlet, ";", false);
			while (st.hasMoreTokens()) {
				String file = st.nextToken();
				out.println("<a href='/sqet/DownloadLog?log=" + URLEncoder.encode(file)
						+ "' target='blank'>" + file + "</a><br/>");
			}
		}
		out.println("<BR/><a class='btn' href='/sqet/DeleteLogs?what=xlet'>Delete xlet logs</a>");

		out.println("<BR/><BR/><a class='btn' href='/sqet/Config'>Configuration</a>");

		/* Environment properties */
		out.println("<br><BR><table class='props'>");
		Properties props = System.getProperties();

		Set propsKeys = props.keySet();
		Iterator iterator = propsKeys.iterator();
		while (iterator.hasNext()) {
			out.println("<tr><td>");
			// Each system property key and value is written as one table row.
			String prop = (String) iterator.next();
			out.println(prop + "</td><td>" + props.getProperty(prop) + "&nbsp;</td></tr>");
		}
		out.println("</table>");

		out.println("</body>");
		out.println("</html>");
		out.close();
	}

	/**
	 * Setting a non-null value here ends the wait loop of any request that is currently polling.
	 */
	public static void setLogFilesFromXlet(String logFiles)
	{
		logFilesFromXlet = logFiles;
	}

	public static String getLogFilesFromXlet()
	{
		return logFilesFromXlet;
	}

}
