/*
 * Accepts an offline print request given as jobId, username and optional jobTitle parameters once
 * the device is awake. It generates a unique session id and sends a serialized OfflinePrintRequest
 * built from these values to XletCommander. The response body is the plain session id. A missing
 * jobId or username, or a jobId that is not a whole number, gives 400; an IO failure while sending
 * or answering gives 500; a device that stays asleep gives 503.
 */
package eu.bridalio.servlet;

import com.bridalio.safeq.terminal.printing.sret.OfflinePrintRequest;
import com.bridalio.safeq.terminal.printing.sret.OfflineSessionIdGenerator;
import com.bridalio.safeq.util.StreamUtils;

import eu.bridalio.logger.Logger;
import eu.bridalio.net.XletCommander;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Prijimani OFFLINE pozadavku na tisk.
 */
public class OfflinePrintServlet extends HttpServlet {

	private static final long serialVersionUID = 7519397212335569642L;

	private static final String SUBSYS = "OfflinePrintServlet";

    private static final String PARAM_JOB_ID = "jobId";
    private static final String PARAM_USERNAME = "username";
	private static final String PARAM_JOB_TITLE = "jobTitle";

    /**
     * Obtained through the same OfflineSessionIdGenerator.getInstance() call that
     * AccountingServlet uses for user codes.
     */
    private final OfflineSessionIdGenerator sessionIdGenerator = OfflineSessionIdGenerator.getInstance();

    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp);
	}

	private void processRequest(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		// Parameters are checked only after the wake-up, so a malformed request to a device that
		// stays asleep gets 503, not 400.
		if (isDeviceAwake()) {
            String jobId = req.getParameter(PARAM_JOB_ID);
            String username = req.getParameter(PARAM_USERNAME);
			String jobTitle = req.getParameter(PARAM_JOB_TITLE);

            Logger.writeMessage("Received offline print request jobId=[" + jobId + "], username=[" + username + "], jobTitle=[" + jobTitle +"]", SUBSYS, Logger.DEBUG);

            try {

                // jobTitle is not checked and may be null; an empty jobId passes this check and
                // fails in parseLong below.
                if ((jobId == null) || (username == null)) {
                    Logger.writeMessage("Job id or username are null. Returning [BadRequest] to client.",
                            SUBSYS, Logger.INFO);
                    // setStatus rather than sendError, so this 400 comes without a container error
                    // page.
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return;
                }

                // The id is generated before jobId is parsed, so a jobId such as "12a" still uses
                // up one id before the NumberFormatException.
                String sessionId = sessionIdGenerator.generateUnique();
                // jobId "42" becomes 42L; "abc" or "" throws NumberFormatException, answered below
                // with 400.
                OfflinePrintRequest offlinePrintRequest = new OfflinePrintRequest(Long.parseLong(jobId), username, sessionId, jobTitle);

                Logger.writeMessage("Sending offline print request [" + offlinePrintRequest + "] to XLET...", SUBSYS, Logger.DEBUG);
                sendPrintRequestToXlet(offlinePrintRequest);
                // The job is handed to the XLET before the answer is written, so the client gets
                // the session id only after sendMessage has returned.
                sendResponse(resp, sessionId);
                Logger.writeMessage("Offline print request [" + sessionId + "] successfully handled.", SUBSYS, Logger.DEBUG);
            } catch (NumberFormatException nfe) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            } catch (IOException ioe) {
                Logger.writeMessage("Error processing OfflinePrintRequest.", SUBSYS, Logger.ERROR);
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
		} else {
			resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
	}


    private void sendResponse(HttpServletResponse resp, String sessionId) throws IOException {
        writeSessionId(resp, sessionId);
        resp.setStatus(HttpServletResponse.SC_OK);
    }

    private void writeSessionId(final HttpServletResponse resp, String sessionId) throws IOException {
        // Closing the writer also closes the response output stream.
        PrintWriter writer = new PrintWriter(resp.getOutputStream());
        writer.write(sessionId);
        writer.close();
    }

	private void sendPrintRequestToXlet(OfflinePrintRequest offlinePrintRequest) throws IOException {
		Logger.writeMessage("Received OfflinePrintRequest: ", SUBSYS, Logger.DEBUG);
		XletCommander.sendMessage(StreamUtils.toByteArray(offlinePrintRequest), SUBSYS);
	}

	private boolean isDeviceAwake() {
		DeviceAwakener deviceAwakener = new DeviceAwakener();
		return deviceAwakener.wakeUpDevice();
	}
}
