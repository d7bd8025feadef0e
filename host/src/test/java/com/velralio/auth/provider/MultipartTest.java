package com.velralio.auth.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.junit.Test;

public class MultipartTest {

	@Test
	public void readsThePartsThatAuthenticatorPosts() throws Exception {
		Part[] parts = { new StringPart("id", "320400300"), new StringPart("s", "text to sign"),
				new StringPart("session", "") };
		MultipartRequestEntity entity = new MultipartRequestEntity(parts, new HttpMethodParams());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeRequest(body);
		String boundary = "--" + Multipart.getBoundary(entity.getContentType());

		Multipart multipart = new Multipart(new ByteArrayInputStream(body.toByteArray()), boundary);
		assertEquals("320400300", multipart.getParameter("id").getValue());
		assertEquals("text to sign", multipart.getParameter("s").getValue());
		assertEquals("", multipart.getParameter("session").getValue());
		assertNull(multipart.getParameter("method"));

		try {
			new Multipart(new ByteArrayInputStream(body.toByteArray()), "--another-boundary");
			fail("read a body of another boundary");
		} catch (IOException expected) {
		}
	}
}
