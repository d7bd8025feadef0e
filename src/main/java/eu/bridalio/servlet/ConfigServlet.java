/*
 * Logs the administrator in, then renders the current configuration with a form that posts changes
 * to /sqet/SaveConfigServlet. A request carrying a password parameter is checked by
 * isPasswordRight. On success the old session is discarded and a new one gets userMode 1. On
 * failure the browser goes back to /sqet/Login?error=1. Every request then needs a session with a
 * non-zero userMode before the page is built. The page is built from one snapshot of the shared
 * static configuration field.
 */
package eu.bridalio.servlet;

import eu.bridalio.intercom.ConfigData;
import eu.bridalio.logger.Logger;
import eu.bridalio.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jp.co.ricoh.dsdk.osgi.service.appManager.SysRegException;
import jp.co.ricoh.dsdk.osgi.service.appManager.SystemRegistry;

/**
 * Servlet checking the administrator password from the login form and showing
 * the configuration received from the XLET with the form for changing it.
 */
public class ConfigServlet extends HttpServlet
{
	private static final String SUBSYS = "ConfS"; // max 6 char

	/** The configuration last received from the XLET or saved from the web. */
	public static volatile ConfigData configuration = null;

	private String version = null;
	private String pathToPassword = null; // directory of the password file

	/**
	 * Creates the servlet.
	 * 
	 * @param version version of the servlet
	 * @param pathToPassword directory of the password file entry.sq
	 */
	public ConfigServlet(String version, String pathToPassword)
	{
		this.version = version;
		this.pathToPassword = pathToPassword;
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
		// Only the login form posts password; later requests in the same session skip this block
		// and rely on userMode alone.
		String password = req.getParameter("password");
		if ( password != null ) {
			if ( !isPasswordRight(password) ) {
				Logger.writeMessage("Login refused: wrong password", SUBSYS, Logger.WARNING);
				resp.sendRedirect("/sqet/Login?error=1");
				return;
			}
			// start a new session, never keep one created before the login
			HttpSession oldSession = req.getSession(false);
			if ( oldSession != null ) {
				oldSession.invalidate();
			}
			HttpSession newSession = req.getSession(true);
			// Any non-zero userMode passes the session checks here and in the other administration
			// servlets; 1 is the value set at login.
			newSession.setAttribute("userMode", new Integer(1));
			Logger.writeMessage("Administrator logged in", SUBSYS, Logger.INFO);
		}

		// After a successful login this returns the session just created; with no password and no
		// session, the visitor is sent to the login page.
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

		// Read the volatile field once, so the whole page renders from one ConfigData even if the
		// field is replaced meanwhile.
		ConfigData cData = configuration;

		resp.setContentType("text/html");

		PrintWriter out = resp.getWriter();
		out.println("<html>");
		out.println("<head>");
		out.println("<title>Configuration</title>");
		out.println("</head>");
		out.println("<body>");
		out.println("<strong>Servlet version:</strong> " + version
				+ "<br/><br/>");

		// Only succ values 1 and 3 produce a message; any other value, or none, shows nothing.
		String succ = req.getParameter("succ");
		if ( "1".equals(succ) ) {
			out.println("<p><strong>Configuration saved</strong></p>");
		} else if ( "3".equals(succ) ) {
			out.println("<p><strong>Bad input</strong></p>");
		}

		if ( cData == null ) {
			out.println("<p>The Xlet has not sent its configuration yet</p>");
		} else {
			out.println("<strong>Current configuration:</strong>");
			// The ConfigData's toString output is written inside pre exactly as it comes.
			out.println("<pre>" + cData + "</pre>");

			int logLevel = 0;
			// A non-numeric log level is logged and leaves logLevel at 0, so the page still
			// renders.
			try {
				logLevel = cData.getLogLevel();
			} catch (NumberFormatException e) {
				Logger.writeMessage("Log level in the configuration is not a number", SUBSYS, Logger.WARNING);
			}
			boolean pdfRotation = cData.isPdfRotation();

			out.println("<form method='post' action='/sqet/SaveConfigServlet'>");
			out.println("<input type='checkbox' name='debug_memory' value='1'"
					+ (cData.isDebugMemory() ? " checked='checked'" : "") + "/> Debug memory<br/>");
			out.println("PDF rotation: <select name='pdf_rotation'>");
			out.println("<option value='1'" + (pdfRotation ? " selected='selected'" : "")
					+ ">enabled</option>");
			out.println("<option value='0'" + (pdfRotation ? "" : " selected='selected'")
					+ ">disabled</option>");
			out.println("</select><br/>");
			out.println("Log level: <select name='log_level'>");
			// Writes one option for each level from Logger.DEBUG through Logger.ERROR inclusive,
			// marking the current level as selected.
			for (int i = Logger.DEBUG; i <= Logger.ERROR; i++) {
				out.println("<option value='" + i + "'" + (i == logLevel ? " selected='selected'" : "")
						+ ">" + i + "</option>");
			}
			out.println("</select> (1 debug, 2 info, 3 warning, 4 error)<br/>");
			out.println("<input type='submit' value='Save'/>");
			out.println("</form>");
		}

		out.println("<br/><a href='/sqet/Status'>Status</a>");
		out.println("<br/><a href='/sqet/Chpass'>Change password</a>");

		out.println("</body>");
		out.println("</html>");
		out.close();
	}

	/**
	 * Checks the password against the password file entry.sq or, where there is
	 * none yet, against the device administrator password.
	 */
	private boolean isPasswordRight(String password)
	{
		// When entry.sq exists it takes precedence: a read or hashing failure then returns false
		// instead of falling back to the device administrator password.
		if ( pathToPassword != null ) {
			// the same file SavePasswordServlet writes
			File entry = new File(pathToPassword + File.separator + "entry.sq");
			if ( entry.exists() ) {
				try {
					// Only the trimmed first line of the file counts, and it is compared with
					// cryptPass of the typed password, so the file must hold that same form.
					String stored = String.valueOf(readFile(entry)).trim();
					String given = StringUtils.cryptPass(password);
					// Compares the two byte arrays for equal length and content.
					return MessageDigest.isEqual(stored.getBytes(), given.getBytes());
				} catch (IOException e) {
					Logger.writeMessage("Cannot read password file " + entry.getAbsolutePath(),
							SUBSYS, Logger.ERROR, e);
				} catch (NoSuchAlgorithmException e) {
					Logger.writeMessage("Algoritm for MD5 not exist: ", SUBSYS, Logger.ERROR, e);
				}
				return false;
			}
		}

		// Without a path or without entry.sq, the SystemRegistry decides; a SysRegException, such
		// as when no administrator password is configured, refuses the login.
		try {
			SystemRegistry systemRegistry = SystemRegistry.getInstance();
			return (systemRegistry != null) && systemRegistry.checkPassword(password);
		} catch (SysRegException e) {
			Logger.writeMessage("Cannot check the device administrator password: " + e.getMessage(),
					SUBSYS, Logger.WARNING);
			return false;
		}
	}

	/**
	 * Returns only the first line, or null for an empty file; the reader is closed even when
	 * reading fails.
	 */
	private static String readFile(File file) throws IOException
	{
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {
			return reader.readLine();
		} finally {
			reader.close();
		}
	}
}
