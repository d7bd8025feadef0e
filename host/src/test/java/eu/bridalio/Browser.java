package eu.bridalio;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * A visitor of the host's pages on http://localhost:8080, with a session cookie of its own.
 * Redirects are not followed, so that a test reads where it is sent.
 */
public class Browser {

	private final HttpClient client;

	public Browser() {
		// an SSL context of its own: the JVM's default one is set up by Authenticator's first HTTPS call
		SSLContext ssl;
		try {
			ssl = SSLContext.getInstance("TLS");
			ssl.init(null, null, null);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		// Each Browser has its own cookie store, so each instance is a session of its own; the
		// redirect policy stays at the default, which never follows.
		client = HttpClient.newBuilder().cookieHandler(new CookieManager()).sslContext(ssl).build();
	}

	public HttpResponse<String> get(String path) throws Exception {
		return send(HttpRequest.newBuilder(uri(path)).GET());
	}

	/** Posts a form; fields are name, value, name, value... */
	public HttpResponse<String> post(String path, String... fields) throws Exception {
		StringBuilder body = new StringBuilder();
		// Fields must come in pairs, since an odd count reads past the array at fields[i + 1];
		// only values are encoded, names are sent as given.
		for (int i = 0; i < fields.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(fields[i]).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString())));
	}

	public HttpResponse<String> post(String path, String contentType, byte[] body) throws Exception {
		return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)));
	}

	/** Logs in through the login form's password; the session then holds the admin pages. */
	public HttpResponse<String> login(String password) throws Exception {
		// The session cookie set by this call keeps this Browser logged in for its later calls.
		return post("/sqet/Config", "password", password);
	}

	private HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		// Bodies are decoded as UTF-8 whatever charset the page names.
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	private static URI uri(String path) {
		return URI.create("http://localhost:8080" + path);
	}
}
