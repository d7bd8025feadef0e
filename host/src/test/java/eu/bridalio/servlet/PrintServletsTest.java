/*
 * Exercises the print and accounting servlets from the HTTP side: each of the first three tests
 * posts through a Browser, checks the status and body, then waits for the matching line in the
 * host output to confirm the request went on to the Xlet side. Before posting, those tests record
 * the host output length and hand it to awaitOutput along with the expected text. The last test
 * bypasses HTTP. It feeds ServletCall objects straight to servlet instances on their own threads
 * while an app that never answers the readiness query is registered, and expects 503 from each.
 */
package eu.bridalio.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bridalio.safeq.terminal.printing.sret.DirectPrintRequest;
import com.bridalio.safeq.util.StreamUtils;

import eu.bridalio.Browser;
import eu.bridalio.FelixHost;
import eu.bridalio.ListeningApp;
import eu.bridalio.ServletCall;
import eu.bridalio.net.XletCommander;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.util.Date;

import javax.servlet.http.HttpServlet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class PrintServletsTest {

	/**
	 * A fresh Browser per test, since JUnit builds a new instance of the class for each test
	 * method.
	 */
	private final Browser browser = new Browser();

	@Test
	public void offlinePrintAnswersASessionIdAndSendsTheRequestToTheXlet() throws Exception {
		FelixHost host = FelixHost.get();
		int offset = host.output().length();
		HttpResponse<String> response = browser.post("/sqet/OfflinePrintServlet", "jobId", "77", "username", "jdoe",
				"jobTitle", "report");
		assertEquals(200, response.statusCode());
		String sessionId = response.body();
		// The body is the session ID alone, digits only, and that same value must then appear
		// inside the printed OfflinePrintRequest.
		assertTrue(sessionId.matches("\\d+"));
		host.awaitOutput(offset, "OfflinePrintRequest{jobId=77, sessionId=" + sessionId + ", username=jdoe, jobTitle=report}");

		// A post missing username, or one missing jobId, is refused with 400 instead of being
		// passed on.
		assertEquals(400, browser.post("/sqet/OfflinePrintServlet", "jobId", "78").statusCode());
		assertEquals(400, browser.post("/sqet/OfflinePrintServlet", "username", "jdoe").statusCode());
	}

	@Test
	public void directPrintFillsTheSpoolerAddressAndRefusesACorruptBody() throws Exception {
		FelixHost host = FelixHost.get();
		int offset = host.output().length();
		// The price is given as "1.50" because BigDecimal keeps that scale, so the printed
		// parserPrice reads 1.50 and not 1.5.
		DirectPrintRequest request = new DirectPrintRequest(5, "jdoe", new BigDecimal("1.50"));
		HttpResponse<String> response = browser.post("/sqet/DirectPrintServlet", "application/octet-stream",
				StreamUtils.toByteArray(request));
		assertEquals(200, response.statusCode());
		// The request's unique ID picks out this request's line among all printed text; the two
		// substring steps cut it from that ID to the next closing brace, so the checks below
		// cannot match fields of another request.
		String printed = host.awaitOutput(offset, "requestUniqueId='" + request.getRequestUniqueId() + "'");
		String line = printed.substring(printed.indexOf("requestUniqueId='" + request.getRequestUniqueId()));
		line = line.substring(0, line.indexOf('}'));
		assertTrue(line.contains("jobId=5, username='jdoe', parserPrice=1.50"));
		// The request was built with no spooler address, so the servlet must have filled one in
		// before passing it on.
		assertFalse(line.contains("spoolerAddress=null"));

		// A valid serialization stream header followed by raw bytes: the stream opens, but reading
		// an object from it fails, and that must give 400.
		ByteArrayOutputStream corrupt = new ByteArrayOutputStream();
		new ObjectOutputStream(corrupt).flush();
		corrupt.write("not an object".getBytes("UTF-8"));
		assertEquals(400, browser.post("/sqet/DirectPrintServlet", "application/octet-stream", corrupt.toByteArray())
				.statusCode());
		// A well-formed serialized object of another type, a Date, is refused with 400 as well.
		assertEquals(400, new Browser().post("/sqet/DirectPrintServlet", "application/octet-stream",
				StreamUtils.toByteArray(new Date())).statusCode());
	}

	@Test
	public void startAccountingAnswersTheUserCodesOnceTheXletHasProcessedThem() throws Exception {
		FelixHost host = FelixHost.get();
		int offset = host.output().length();
		// Two jobs for one user; the answer is a JSON array in the same order, each entry holding
		// its JobId and a UserCode, and the two codes must differ.
		HttpResponse<String> response = browser.post("/sqet/StartAccountingServlet", "application/json",
				"[{\"JobId\":21,\"Username\":\"jdoe\"},{\"JobId\":22,\"Username\":\"jdoe\"}]".getBytes("UTF-8"));
		assertEquals(200, response.statusCode());
		JSONArray answer = (JSONArray) JSONValue.parse(response.body());
		assertEquals(2, answer.size());
		JSONObject first = (JSONObject) answer.get(0);
		JSONObject second = (JSONObject) answer.get(1);
		// json-simple parses JSON integers as Long, hence Long.valueOf in the comparison.
		assertEquals(Long.valueOf(21), first.get("JobId"));
		assertEquals(Long.valueOf(22), second.get("JobId"));
		assertNotEquals(first.get("UserCode"), second.get("UserCode"));
		// The wait for the Xlet's processed line comes before the check that the first job's code
		// is the one the Xlet handled, with transactionId still null.
		String printed = host.awaitOutput(offset, "XLET >>> ACC_PROCESSED");
		assertTrue(printed.contains("jobId=21, username=jdoe, transactionId=null, userCode=" + first.get("UserCode")));

		assertEquals(400, browser.post("/sqet/StartAccountingServlet", "application/json", "not json".getBytes("UTF-8"))
				.statusCode());
	}

	@Test
	public void printAndAccountingRequestsAreRefusedWhileTheDeviceSleeps() throws Exception {
		ListeningApp xlet = new ListeningApp("asleep-xlet"); // gets IS_XLET_READY and never answers
		// Registered as the status listener so that the servlets' readiness question goes to this
		// silent app; the finally block undoes both steps so neither outlasts the test.
		XletCommander.registerStatusListener("asleep-xlet");
		try {
			ServletCall direct = new ServletCall();
			direct.body = StreamUtils.toByteArray(new DirectPrintRequest(5, "jdoe", new BigDecimal("1.50")));
			ServletCall offline = new ServletCall();
			offline.parameters.put("jobId", "77");
			offline.parameters.put("username", "jdoe");
			ServletCall accounting = new ServletCall();
			accounting.body = "[{\"JobId\":21,\"Username\":\"jdoe\"}]".getBytes("UTF-8");
			// Each servlet runs on its own thread, and all are joined before the statuses are
			// read, so the three calls wait on the silent app at the same time.
			Thread[] calls = { serving(direct, new DirectPrintServlet()), serving(offline, new OfflinePrintServlet()),
					serving(accounting, new AccountingServlet()) };
			for (int i = 0; i < calls.length; i++) {
				calls[i].join();
			}
			assertEquals(503, direct.status);
			assertEquals(503, offline.status);
			assertEquals(503, accounting.status);
			// The app may have received nothing but readiness queries: no print or accounting
			// message may reach it while the device is taken as asleep.
			assertFalse(xlet.messages.stream().anyMatch(m -> !"IS_XLET_READY".equals(m)));
		} finally {
			XletCommander.unregisterStatusListener();
			xlet.close();
		}
	}

	/**
	 * Starts a thread that serves one call on the given servlet and returns it already started for
	 * the caller to join; an exception is printed, not rethrown, and the thread ends.
	 */
	private static Thread serving(ServletCall call, HttpServlet servlet) {
		Thread thread = new Thread(() -> {
			try {
				call.serve(servlet);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.start();
		return thread;
	}
}
