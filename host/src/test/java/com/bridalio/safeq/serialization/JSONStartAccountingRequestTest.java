/*
 * Checks that JSONStartAccountingRequest turns a JSON array of job objects into
 * StartAccountingRequest objects. Malformed text, a bare object, an array of non-objects, a
 * cut-off array and a cut-off single object must each throw StartAccountingException.
 */
package com.bridalio.safeq.serialization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.bridalio.safeq.terminal.accounting.sret.StartAccountingException;
import com.bridalio.safeq.terminal.accounting.sret.StartAccountingRequest;

import java.util.List;

import org.junit.Test;

public class JSONStartAccountingRequestTest {

	@Test
	public void parsesAListOfJobs() throws Exception {
		// The first job gives JobId as a number and the second as a string; both must come out as
		// ints, and fields the JSON leaves out stay null.
		List requests = JSONStartAccountingRequest.parseList(
				"[{\"JobId\":12,\"Username\":\"jdoe\",\"JobTitle\":\"report\"},{\"JobId\":\"13\",\"TransactionId\":\"t1\"}]");
		StartAccountingRequest first = (StartAccountingRequest) requests.get(0);
		StartAccountingRequest second = (StartAccountingRequest) requests.get(1);
		assertEquals(12, first.getJobId());
		assertEquals("jdoe", first.getUsername());
		assertEquals("report", first.getJobTitle());
		assertEquals(13, second.getJobId());
		assertEquals("t1", second.getTransactionId());
		assertNull(second.getUsername());
	}

	@Test
	public void refusesBadInput() {
		// parseList refuses a plain object because it needs an array, and the last entry lacks its
		// closing bracket.
		String[] bad = { "not json", "{\"JobId\":1}", "[1, 2]", "[{\"JobId\":1}" };
		for (int i = 0; i < bad.length; i++) {
			try {
				JSONStartAccountingRequest.parseList(bad[i]);
				fail("accepted " + bad[i]);
			} catch (StartAccountingException expected) {
			}
		}
		try {
			JSONStartAccountingRequest.parse("{\"JobId\":");
			fail("accepted a broken object");
		} catch (StartAccountingException expected) {
		}
	}
}
