/*
 * Serializes an object with Java object serialization into an in-memory buffer and returns that
 * buffer's bytes.
 */
package com.bridalio.safeq.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class StreamUtils {

	/**
	 * Serializes the object to bytes.
	 */
	public static byte[] toByteArray(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		try {
			out.writeObject(object);
		} finally {
			// Closing flushes the object stream first, so the bytes copied below are complete.
			out.close();
		}
		return bytes.toByteArray();
	}
}
