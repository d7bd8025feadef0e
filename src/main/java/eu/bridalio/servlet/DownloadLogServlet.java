/*
 * Streams a log file to a logged-in administrator as an attachment. It first applies the same
 * session and userMode checks as the other administration pages. The log parameter must then equal
 * an entry of one of the semicolon-separated lists from Logger.getExistingLogFiles or
 * StatusServlet.getLogFilesFromXlet, and it must name an existing regular file. Otherwise the
 * answer is 404.
 */
package eu.bridalio.servlet;

import eu.bridalio.logger.Logger;
import eu.bridalio.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet sending one of the log files listed on the Status page as a
 * download.
 */
public class DownloadLogServlet extends HttpServlet
{
	private static final String SUBSYS = "DownLS"; // max 6 char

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

		// Matching is by exact string: with the list a.log;b.log, a.log passes while ./a.log does
		// not, even though both name the same file.
		String log = req.getParameter("log");
		if ( (log == null)
				|| !(isListed(log, Logger.getExistingLogFiles()) || isListed(log, StatusServlet
						.getLogFilesFromXlet())) ) {
			Logger.writeMessage("Requested log file is not listed: " + log, SUBSYS, Logger.WARNING);
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		// The listed path is used as given, so a relative path resolves against the process's
		// working directory.
		File file = new File(log);
		if ( !file.isFile() ) {
			Logger.writeMessage("Log file " + log + " does not exist", SUBSYS, Logger.WARNING);
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);

			// Headers are set only after the file has opened, so a file that cannot be opened
			// throws before any header is written.
			resp.setContentType("application/octet-stream");
			resp.setHeader("Content-Disposition", "attachment; filename=\""
					+ file.getName() + "\"");
			OutputStream out = resp.getOutputStream();
			// Copies in 4096-byte chunks until read returns -1; each write sends only the bytes
			// actually read.
			byte[] buffer = new byte[4096];
			int read;
			while ((read = fis.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
			Logger.writeMessage("Log file " + log + " sent", SUBSYS, Logger.DEBUG);
		} finally {
			if ( fis != null )
				fis.close();
		}
	}

	/**
	 * @return true if the file is one of the files in the list, joined by ';'
	 */
	private static boolean isListed(String file, String list)
	{
		// A null list counts as not listed; with the list a.log;b.log, a.log is listed and a.lo is
		// not.
		return (list != null) && Arrays.asList(StringUtils.split(list, ";")).contains(file);
	}
}
