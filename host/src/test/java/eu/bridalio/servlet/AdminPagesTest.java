package eu.bridalio.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.bridalio.Browser;
import eu.bridalio.FelixHost;
import eu.bridalio.ServletCall;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;

import org.junit.Before;
import org.junit.Test;

public class AdminPagesTest {

	private FelixHost host;
	private final Browser admin = new Browser();

	@Before
	public void logIn() throws Exception {
		// Logging in with "admin" gives this browser's cookie a session that opens the admin
		// pages.
		host = FelixHost.get();
		assertEquals(200, admin.login("admin").statusCode());
	}

	/**
	 * Redirect targets are read from the Location header because Browser does not follow
	 * redirects.
	 */
	private static String location(HttpResponse<String> response) {
		return response.headers().firstValue("Location").orElse("");
	}

	@Test
	public void guardedPagesSendAVisitorWithoutASessionToTheLogin() throws Exception {
		// Every guarded page, with or without parameters, must redirect a browser without a
		// session to the login page.
		String[] pages = { "/sqet/Config", "/sqet/Chpass", "/sqet/Status", "/sqet/DownloadLog?log=x",
				"/sqet/DeleteLogs?what=servlet", "/sqet/Licence", "/sqet/SaveConfigServlet?log_level=4",
				"/sqet/SavePasswordServlet?passwd1=a&passwd2=a" };
		Browser visitor = new Browser();
		for (int i = 0; i < pages.length; i++) {
			HttpResponse<String> response = visitor.get(pages[i]);
			assertEquals(pages[i], 302, response.statusCode());
			assertTrue(pages[i], location(response).endsWith("/sqet/Login"));
		}
	}

	@Test
	public void aWrongPasswordIsRefusedAndTheRightOneOpensTheConfiguration() throws Exception {
		Browser visitor = new Browser();
		HttpResponse<String> refused = visitor.login("wrong");
		assertEquals(302, refused.statusCode());
		assertTrue(location(refused).contains("/sqet/Login"));
		// A failed login gives no access: the login page shows the error and the configuration
		// page still redirects.
		assertTrue(visitor.get("/sqet/Login?error=1").body().contains("Wrong password"));
		assertEquals(302, visitor.get("/sqet/Config").statusCode());

		String page = visitor.login("admin").body();
		assertTrue(page.contains("1.0.0"));
		assertTrue(page.contains("log_level"));
		assertEquals(200, visitor.get("/sqet/Config").statusCode());
	}

	@Test
	public void changedPasswordIsStoredAndThenLogsIn() throws Exception {
		File entry = host.file("home/sret/entry.sq");
		try {
			// Mismatched passwords give succ=0 and write no password file.
			assertTrue(location(admin.post("/sqet/SavePasswordServlet", "passwd1", "a", "passwd2", "b")).endsWith("succ=0"));
			assertFalse(entry.exists());
			assertTrue(admin.get("/sqet/Chpass?succ=0").body().contains("passwd2"));

			// A directory in place of entry.sq makes the write fail, which the servlet reports as
			// succ=2.
			entry.mkdir(); // the password file cannot be written
			assertTrue(location(admin.post("/sqet/SavePasswordServlet", "passwd1", "s3cret", "passwd2", "s3cret"))
					.endsWith("succ=2"));
			entry.delete();

			assertTrue(location(admin.post("/sqet/SavePasswordServlet", "passwd1", "s3cret", "passwd2", "s3cret"))
					.endsWith("succ=1"));
			assertTrue(entry.exists());
			// Once stored, the new password logs in, and the old "admin" is refused with a
			// redirect.
			assertEquals(200, new Browser().login("s3cret").statusCode());
			assertEquals(302, new Browser().login("admin").statusCode());
		} finally {
			// Deleting the file in finally lets later logins with "admin" succeed, as before the
			// file existed.
			entry.delete();
		}
	}

	@Test
	public void savedConfigurationGoesToTheXletAndBadInputIsRefused() throws Exception {
		int offset = host.output().length();
		// pdf_rotation 0 must reach the Xlet as enablePdfRotation=false along with logLevel=3.
		HttpResponse<String> saved = admin.post("/sqet/SaveConfigServlet", "log_level", "3", "pdf_rotation", "0");
		assertTrue(location(saved).endsWith("/sqet/Config?succ=1"));
		String printed = host.awaitOutput(offset, "logLevel=3");
		assertTrue(printed.contains("enablePdfRotation=false"));
		assertTrue(admin.get("/sqet/Config?succ=1").body().contains("logLevel: 3"));

		// A non-numeric log level is refused with succ=3.
		assertTrue(location(admin.post("/sqet/SaveConfigServlet", "log_level", "x")).endsWith("/sqet/Config?succ=3"));
		// Sets the log level back to 2, the level the host started with.
		admin.post("/sqet/SaveConfigServlet", "log_level", "2");
	}

	@Test
	public void statusListsTheLogsThatDownloadAndDeleteLogsWorkOn() throws Exception {
		host.awaitOutput(0, "XLET <<< IS_XLET_READY");
		String status = admin.get("/sqet/Status").body();
		File servletLog = host.file("tmp/s_sret_stdout.log").getAbsoluteFile();
		File xletLog = host.file("tmp/x_xlet_stdout.log").getAbsoluteFile();
		assertTrue(status.contains("/sqet/DownloadLog?log=" + URLEncoder.encode(servletLog.getPath(), "UTF-8")));
		assertTrue(status.contains(xletLog.getPath()));
		assertTrue(status.contains("java.version"));

		HttpResponse<String> download = admin.get("/sqet/DownloadLog?log=" + URLEncoder.encode(xletLog.getPath(), "UTF-8"));
		assertEquals(200, download.statusCode());
		assertTrue(download.body().contains("XLET <<< LOGS"));
		// A file that is not one of the listed logs is not served and gives 404.
		assertEquals(404, admin.get("/sqet/DownloadLog?log=" + URLEncoder.encode(new File("pom.xml").getAbsolutePath(), "UTF-8")).statusCode());

		assertTrue(location(admin.get("/sqet/DeleteLogs?what=servlet")).endsWith("/sqet/Status"));
		// Deleting the servlet log removes even the start-up lines.
		assertFalse(host.servletLog().contains("SRTE Servlet"));
		int offset = host.output().length();
		admin.get("/sqet/DeleteLogs?what=xlet");
		host.awaitOutput(offset, "XLET <<< DELETE_LOGS");
	}

	@Test
	public void statusWaitsForTheXletsAnswerToThisRequest() throws Exception {
		StatusServlet.setLogFilesFromXlet("/earlier/x_xlet_stdout.log"); // the answer to an earlier request
		ServletCall status = new ServletCall();
		status.admin = true;
		String page = status.serve(new StatusServlet()).written.toString(); // no Xlet answers in this JVM
		// With no answer, the page still offers to delete the Xlet logs but must not list files
		// from the earlier answer.
		assertTrue(page.contains("Delete xlet logs"));
		assertFalse(page.contains("/earlier/"));
	}

	@Test
	public void xletStatusAnswersReady() throws Exception {
		// No login is needed: a fresh browser gets the plain ready answer.
		assertEquals("XLET_READY", new Browser().get("/sqet/XletStatus").body().trim());
	}

	@Test
	public void licenceNamesTheProduct() throws Exception {
		String page = admin.get("/sqet/Licence").body();
		assertTrue(page.contains("BridaLio SafeQ"));
		assertTrue(page.contains("Y Soft"));
		assertTrue(page.contains("1.0.0"));
	}
}
