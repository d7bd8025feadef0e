/*
 * Answers a start-accounting call by first making sure the device is awake, then parsing the JSON
 * body into a list of start-accounting requests, giving each a fresh user code and pairing job id
 * with code in a response list. The requests go to XletCommander as bytes, while an
 * AccountingStateMonitor is registered as a message consumer with XletMessageListener. The servlet
 * waits on that monitor for the XLET before the responses are written as JSON. A device that stays
 * asleep gives 503, a StartAccountingException gives 400, and any other non-IO failure gives 500.
 */
package eu.bridalio.servlet;

import com.bridalio.safeq.serialization.JSONStartAccountingRequest;
import com.bridalio.safeq.terminal.accounting.sret.StartAccountingException;
import com.bridalio.safeq.terminal.accounting.sret.StartAccountingRequest;
import com.bridalio.safeq.terminal.accounting.sret.StartAccountingResponse;
import com.bridalio.safeq.terminal.printing.sret.OfflineSessionIdGenerator;
import com.bridalio.safeq.util.StreamUtils;

import eu.bridalio.accounting.AccountingStateMonitor;
import eu.bridalio.logger.Log;
import eu.bridalio.logger.LoggerFactory;
import eu.bridalio.net.XletCommander;
import eu.bridalio.net.XletMessageListener;
import eu.bridalio.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives start accounting requests, assigns user codes to them, forwards
 * them to the XLET and waits for the XLET before answering.
 */
public class AccountingServlet extends HttpServlet {

	/**
	 * Derived from the runtime class of this servlet; used as the logger name and passed to
	 * XletCommander.sendMessage together with the request bytes.
	 */
	private final String SUBSYSTEM_ID = StringUtils.getClassName(this);
	private final Log log = LoggerFactory.getLogger(SUBSYSTEM_ID);
	private final OfflineSessionIdGenerator userCodeGenerator = OfflineSessionIdGenerator.getInstance();

	public void doGet(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
		processRequest(req, resp);
	}

	public void doPost(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {
		processRequest(req, resp);
	}

	private void processRequest(final HttpServletRequest req,
			final HttpServletResponse resp) throws ServletException,
			IOException {

		log.info("Start accounting request received, waking up device");

		// The wake-up check comes before the body is read, so a request to a device that stays
		// asleep gets 503 without its body being parsed.
		if (isDeviceAwake()) {
			BufferedReader reader = null;
			// A new monitor for each call, so concurrent calls each wait on their own instance.
			AccountingStateMonitor stateMonitor = new AccountingStateMonitor();
			try {
				reader = req.getReader();
				String body = readBody(reader);
				log.trace("Request received [" + body + "], parsing...");
				ArrayList requests = JSONStartAccountingRequest.parseList(body);
				log.debug("Requests parsed " + requests.toString());

				Iterator iterator = requests.iterator();
				ArrayList responses = new ArrayList();
				while (iterator.hasNext()) {
					StartAccountingRequest request = (StartAccountingRequest) iterator.next();
					log.debug("User code [" + request.getUserCode() + "] generated for job [" + request.getJobId() + "]");
					request.withUserCode(userCodeGenerator.generateUnique());
					responses.add(new StartAccountingResponse(request.getJobId(), request.getUserCode()));
				}

				// Registered before the request goes out, so a reply that XletMessageListener
				// routes to accepting consumers reaches this monitor even if it comes in before
				// waitForXlet is called.
				XletMessageListener.getListener().registerConsumer(
						stateMonitor);
				
				// toArray with a typed array returns a real StartAccountingRequest[], so the cast
				// holds; an empty list sends an empty array.
				sendAccountingRequestToXlet((StartAccountingRequest[]) requests.toArray(new StartAccountingRequest[requests.size()]));
				
				stateMonitor.waitForXlet();
				
				String httpResponseBody = StartAccountingResponse.serializeList(responses);
				sendResponse(resp, httpResponseBody);

			} catch (IOException e) {
				log.error("IO exception has been spotted", e);
				// Rethrown so the container deals with IO failures; the finally block still
				// unregisters the monitor and closes the reader.
				throw e;
			} catch (Exception e) {
				log.error("IO exception has been spotted", e);
				// Any exception that is not an IOException ends here: a StartAccountingException
				// maps to 400, anything else to 500.
				resp.sendError(e instanceof StartAccountingException ? HttpServletResponse.SC_BAD_REQUEST
						: HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			} finally {
				// Unregistered on every path so the listener's registry does not keep monitors of
				// finished calls.
				XletMessageListener.getListener().unregisterConsumer(
						stateMonitor);
				if (reader != null) {
					reader.close();
				}
			}
		} else {
			resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
		}
	}

	private void sendAccountingRequestToXlet(
			StartAccountingRequest[] accountingRequest) throws IOException {
		log.debug("Sending StartAccountingRequest to Xlet");
		XletCommander.sendMessage(StreamUtils.toByteArray(accountingRequest), SUBSYSTEM_ID);
	}

	private void sendResponse(HttpServletResponse resp, String responseBody)
			throws IOException {
		writeBody(resp, responseBody);
		resp.setStatus(HttpServletResponse.SC_OK);
	}
	
	/**
	 * Closing the PrintWriter also closes the response output stream.
	 */
	private void writeBody(HttpServletResponse resp, String responseBody) throws IOException {
    	PrintWriter writer = new PrintWriter(resp.getOutputStream());
    	writer.write(responseBody);
    	writer.close();
    }
	
	private String readBody(BufferedReader reader) throws IOException {
		StringBuffer sb = new StringBuffer();
		String line;
    	// Lines are joined with no separator, e.g. a body "ab\ncd" is read as "abcd".
    	while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
    	return sb.toString();
    }
	
	private boolean isDeviceAwake() {
		DeviceAwakener deviceAwakener = new DeviceAwakener();
		return deviceAwakener.wakeUpDevice();
	}

}
