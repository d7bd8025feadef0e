/*
 * Feeds Multipart with bodies written by commons-httpclient's MultipartRequestEntity, the form
 * Authenticator posts. The tests check that Multipart reads string parts, empty values and file
 * parts byte for byte, keeping every line break. A part that is absent gives null, and a boundary
 * the body lacks makes the constructor throw IOException.
 */
package com.velralio.auth.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.junit.Test;

public class MultipartTest {

	@Test
	public void readsThePartsThatAuthenticatorPosts() throws Exception {
		// An empty session value checks that a part with no content yields "" rather than null.
		Part[] parts = { new StringPart("id", "320400300"), new StringPart("s", "text to sign"),
				new StringPart("session", "") };
		MultipartRequestEntity entity = new MultipartRequestEntity(parts, new HttpMethodParams());
		Multipart multipart = parse(entity, null);
		assertEquals("320400300", multipart.getParameter("id").getValue());
		assertEquals("text to sign", multipart.getParameter("s").getValue());
		assertEquals("", multipart.getParameter("session").getValue());
		assertNull(multipart.getParameter("method"));

		try {
			// The same body read with a boundary it does not contain must fail rather than yield
			// empty parts.
			parse(entity, "--another-boundary");
			fail("read a body of another boundary");
		} catch (IOException expected) {
		}
	}

	@Test
	public void keepsTheLineBreaksOfValuesAndFiles() throws Exception {
		Part[] parts = { new StringPart("s", "line one\nline two\r\n"),
				new FilePart("f", new ByteArrayPartSource("f.txt", "one\n\ntwo\r\n".getBytes("US-ASCII"))) };
		Multipart multipart = parse(new MultipartRequestEntity(parts, new HttpMethodParams()), null);
		assertEquals("line one\nline two\r\n", multipart.getParameter("s").getValue());
		// A file part comes back as a file on disk, which the test deletes afterwards.
		File file = multipart.getParameter("f").getFile();
		assertEquals("one\n\ntwo\r\n", new String(Files.readAllBytes(file.toPath()), "US-ASCII"));
		file.delete();
	}

	/** Parses the body that commons-httpclient posts, with the given boundary or else the entity's own. */
	private static Multipart parse(MultipartRequestEntity entity, String boundary) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeRequest(body);
		// getBoundary gives the boundary from the Content-Type, and the "--" prefix turns it into
		// the delimiter line that multipart bodies use.
		return new Multipart(new ByteArrayInputStream(body.toByteArray()),
				boundary != null ? boundary : "--" + Multipart.getBoundary(entity.getContentType()));
	}
}
