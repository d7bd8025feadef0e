/*
 * Clears logs for a logged-in session: GET and POST share one handler, which checks the session's
 * user mode, then deletes either the servlet-side log files or sends a DELETE_LOGS message through
 * XletCommander, and pauses a second before redirecting to Status.
 */
package eu.bridalio.servlet;

import eu.bridalio.logger.Logger;
import eu.bridalio.net.XletCommander;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet that deletes log files
 */
public class DeleteLogsServlet extends HttpServlet {

	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		processRequest(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		processRequest(req, resp);
	}

	protected void processRequest(HttpServletRequest req, HttpServletResponse resp)
			throws IOException{
		// check if a user is logged in
		HttpSession session = req.getSession(false);
		// With getSession(false) no session is created, so a visitor without one goes to Login.
		if(session == null){ 
			resp.sendRedirect("/sqet/Login");
			return;
		}
		int userMode = 0;
		if(session.getAttribute("userMode") != null)
			userMode = ((Integer) session.getAttribute("userMode")).intValue();
		// A missing userMode attribute leaves the mode at 0, which counts as not logged in.
		if(userMode == 0){
			resp.sendRedirect("/sqet/Login");
			return;
		}

		String whatDelete = req.getParameter("what");

		// Any other value of "what", or none, deletes nothing but still redirects to Status.
		if (whatDelete != null) {
			if ("servlet".equals(whatDelete)) {
				Logger.deleteFiles();
			} else if ("xlet".equals(whatDelete)) {
				XletCommander.sendMessage("DELETE_LOGS",
						"DeleteLogsServlet");
			}
		}

		// wait a second before redirecting
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

		// redirect back to the Status web page
		resp.sendRedirect("/sqet/Status");
	}
}
