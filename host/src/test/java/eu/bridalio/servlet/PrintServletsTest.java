package eu.bridalio.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.bridalio.safeq.terminal.printing.sret.DirectPrintRequest;
import com.bridalio.safeq.util.StreamUtils;

import eu.bridalio.Browser;
import eu.bridalio.FelixHost;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.net.http.HttpResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;

public class PrintServletsTest {

	private final Browser browser = new Browser();

	@Test
	public void offlinePrintAnswersASessionIdAndSendsTheRequestToTheXlet() throws Exception {
		FelixHost host = FelixHost.get();
		int offset = host.output().length();
		HttpResponse<String> response = browser.post("/sqet/OfflinePrintServlet", "jobId", "77", "username", "jdoe",
				"jobTitle", "report");
		assertEquals(200, response.statusCode());
		String sessionId = response.body();
		assertTrue(sessionId.matches("\\d+"));
		host.awaitOutput(offset, "OfflinePrintRequest{jobId=77, sessionId=" + sessionId + ", username=jdoe, jobTitle=report}");

		assertEquals(400, browser.post("/sqet/OfflinePrintServlet", "jobId", "78").statusCode());
		assertEquals(400, browser.post("/sqet/OfflinePrintServlet", "username", "jdoe").statusCode());
	}

	@Test
	public void directPrintFillsTheSpoolerAddressAndRefusesACorruptBody() throws Exception {
		FelixHost host = FelixHost.get();
		int offset = host.output().length();
		DirectPrintRequest request = new DirectPrintRequest(5, "jdoe", new BigDecimal("1.50"));
		HttpResponse<String> response = browser.post("/sqet/DirectPrintServlet", "application/octet-stream",
				StreamUtils.toByteArray(request));
		assertEquals(200, response.statusCode());
		String printed = host.awaitOutput(offset, "requestUniqueId='" + request.getRequestUniqueId() + "'");
		String line = printed.substring(printed.indexOf("requestUniqueId='" + request.getRequestUniqueId()));
		line = line.substring(0, line.indexOf('}'));
		assertTrue(line.contains("jobId=5, username='jdoe', parserPrice=1.50"));
		assertFalse(line.contains("spoolerAddress=null"));

		ByteArrayOutputStream corrupt = new ByteArrayOutputStream();
		new ObjectOutputStream(corrupt).flush();
		corrupt.write("not an object".getBytes("UTF-8"));
		assertEquals(400, browser.post("/sqet/DirectPrintServlet", "application/octet-stream", corrupt.toByteArray())
				.statusCode());
	}

	@Test
	public void startAccountingAnswersTheUserCodesOnceTheXletHasProcessedThem() throws Exception {
		FelixHost host = FelixHost.get();
		int offset = host.output().length();
		HttpResponse<String> response = browser.post("/sqet/StartAccountingServlet", "application/json",
				"[{\"JobId\":21,\"Username\":\"jdoe\"},{\"JobId\":22,\"Username\":\"jdoe\"}]".getBytes("UTF-8"));
		assertEquals(200, response.statusCode());
		JSONArray answer = (JSONArray) JSONValue.parse(response.body());
		assertEquals(2, answer.size());
		JSONObject first = (JSONObject) answer.get(0);
		JSONObject second = (JSONObject) answer.get(1);
		assertEquals(Long.valueOf(21), first.get("JobId"));
		assertEquals(Long.valueOf(22), second.get("JobId"));
		assertNotEquals(first.get("UserCode"), second.get("UserCode"));
		String printed = host.awaitOutput(offset, "XLET >>> ACC_PROCESSED");
		assertTrue(printed.contains("jobId=21, username=jdoe, transactionId=null, userCode=" + first.get("UserCode")));
	}
}
