/*
 * Lets a logged-in web user set a new password, with the same session and userMode checks as the
 * other servlets. Both form fields must be present, non-empty and equal. The value then goes
 * through StringUtils.cryptPass and is written to entry.sq in the directory given to the
 * constructor. The browser returns to the change-password page with succ=0 for rejected input, 1
 * when the file was written and 2 when saving failed.
 */
package eu.bridalio.servlet;

import eu.bridalio.logger.Logger;
import eu.bridalio.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet responsible for storing changes to the password file.
 * 
 * 
 */
public class SavePasswordServlet extends HttpServlet
{
	private static final String SUBSYS = "SaveCS"; // max 6 char
	/**
	 * While this is null, every save fails and the user sees succ=2.
	 */
	private String path = null; // path where to save the password

	/**
	 * Creates the servlet storing the password file in the given directory.
	 */
	public SavePasswordServlet(String path)
	{
		this.path = path;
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

		String passwd1 = req.getParameter("passwd1");
		String passwd2 = req.getParameter("passwd2");
		// For example, "abc" and "abd" fail the equality test and "" fails the length test; both
		// end in succ=0 with no file written.
		if ( (passwd1 == null) || (passwd2 == null) || (!passwd2.equals(passwd1))
				|| (passwd2.length() == 0) || (passwd1.length() == 0) ) {
			resp.sendRedirect("/sqet/Chpass?succ=0");
			return;
		}
		resp.sendRedirect("/sqet/Chpass?succ=" + (savePassword(passwd1) ? 1 : 2));
	}

	/**
	 * Returns true only after the encoded password has been written and flushed. An IOException or
	 * NoSuchAlgorithmException is logged and gives false.
	 */
	private boolean savePassword(String password)
	{
		if ( path == null ) {
			Logger.writeMessage("Path to password file is not set", SUBSYS, Logger.ERROR);
			return false;
		}

		File entry = new File(path + File.separator + "entry.sq");

		try {
			FileOutputStream fos = null;

			try {
				// Opening the stream this way replaces any earlier file content instead of
				// appending to it.
				fos = new FileOutputStream(entry);

				// getBytes uses the platform default charset to turn the cryptPass result into the
				// bytes stored on disk.
				byte[] encoded = StringUtils.cryptPass(password).getBytes();
				fos.write(encoded);

				fos.flush();

				Logger.writeMessage("Password saved successfully to file "
						+ entry.getAbsolutePath() + "(" + entry.exists() + ")", SUBSYS,
						Logger.INFO);
				return true;
			} finally {
				// An IOException from close replaces the pending true, reaches the catch below,
				// and makes the method return false.
				if ( fos != null )
					fos.close();
			}

		} catch (IOException ioe) {
			Logger.writeMessage("File creation failed: ", SUBSYS, Logger.ERROR, ioe);
		} catch (NoSuchAlgorithmException e) {
			Logger.writeMessage("Algoritm for MD5 not exist: ", SUBSYS, Logger.ERROR, e);
		}
		return false;
	}

}
