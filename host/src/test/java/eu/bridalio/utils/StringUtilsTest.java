/*
 * Covers StringUtils wrapping, trimming and replacing, the Pager's page arithmetic, the failover
 * strategy lookup by name, and the equality and hashing rules of the print request types.
 */
package eu.bridalio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bridalio.safeq.terminal.SrteFailoverStrategy;
import com.bridalio.safeq.terminal.printing.sret.DirectPrintRequest;
import com.bridalio.safeq.terminal.printing.sret.OfflinePrintRequest;
import com.bridalio.safeq.terminal.printing.sret.PrintRequest;

import java.util.HashSet;
import java.util.Set;

import jp.co.ricoh.dsdk.panel.Text;

import org.junit.Test;

public class StringUtilsTest {

	private static String[] texts(Text[] wrapped) {
		String[] result = new String[wrapped.length];
		for (int i = 0; i < wrapped.length; i++) {
			// Each Text is read back with getText called on null.
			result[i] = wrapped[i].getText(null);
		}
		return result;
	}

	@Test
	public void wrapsTextsAtTheComponentWidthAndGuardsItsInput() {
		Text[] source = { new Text("one two three four"), new Text("five") };
		// The texts are split into words here: "one two" shares a line, while "three" and "four"
		// each take their own.
		String[] wrapped = texts(StringUtils.createWrappedText(source, 20, 2));
		assertEquals("[one two, three, four, five]", java.util.Arrays.toString(wrapped));

		assertEquals(0, StringUtils.createWrappedText(new Text[0], 20, 2).length);
		// The guards: an empty array gives an empty result, and a width of 0 or a negative last
		// argument returns the very same array.
		assertSame(source, StringUtils.createWrappedText(source, 0, 2));
		assertSame(source, StringUtils.createWrappedText(source, 20, -1));
	}

	@Test
	public void trimsAtTheEndOrTheBeginningAndByDoubleByteLength() {
		// Trimming to 6 keeps 3 characters and adds "..." at the end, or keeps the last 3 behind
		// "..." with BEGIN; a string within the limit is returned whole, even at exactly the
		// limit, as "ab" at 2.
		assertEquals("abc...", StringUtils.trimToLength("abcdefghij", 6));
		assertEquals("...hij", StringUtils.trimToLength("abcdefghij", 6, TrimPosition.BEGIN));
		assertEquals("short", StringUtils.trimToLength("short", 6));
		assertEquals("ab", StringUtils.trimToLength("ab", 2));

		// Each double-byte character counts as 2: three of them make 6, over 5, so the result
		// drops to two (4); "ab" plus one makes 4, which fits; null gives "".
		assertEquals("\u65e5\u672c", StringUtils.checkStringByLength("\u65e5\u672c\u8a9e", 5));
		assertEquals("ab\u65e5", StringUtils.checkStringByLength("ab\u65e5", 4));
		assertEquals("", StringUtils.checkStringByLength(null, 4));
	}

	@Test
	public void replacesEveryOccurrence() {
		assertEquals("a+b+c", StringUtils.replace("a-b-c", "-", "+"));
		// Every occurrence is replaced, "abab" becoming "xyxy"; with no match the text is
		// unchanged.
		assertEquals("xyxy", StringUtils.replace("abab", "ab", "xy"));
		assertEquals("none", StringUtils.replace("none", "-", "+"));
	}

	@Test
	public void pagerStopsAtItsEdges() {
		Pager empty = new Pager(0);
		// An empty pager has zero pages and is at once the first and the last page.
		assertTrue(empty.isFirstPage() && empty.isLastPage());
		assertEquals(0, empty.getPagesCnt());

		Pager pager = new Pager(15, 7);
		// 15 items at 7 per page make 3 pages (7, 7, 1); previousPage on page 0 stays there, and
		// page 0 spans 0 to 6.
		assertEquals(3, pager.getPagesCnt());
		pager.previousPage();
		assertEquals(0, pager.getActualPage());
		assertEquals(6, pager.getLastPosition());
		pager.nextPage();
		pager.nextPage();
		pager.nextPage();
		// Three nextPage calls stop at page 2, which holds item 14 alone, so its start and last
		// positions are both 14.
		assertEquals(2, pager.getActualPage());
		assertTrue(pager.isLastPage());
		assertFalse(pager.isFirstPage());
		assertEquals(14, pager.getStartPosition());
		assertEquals(14, pager.getLastPosition());
	}

	@Test
	public void valueTypesParseEachNameAndHashAsTheyCompare() {
		// The strategy is looked up by its display name "None", not by its constant name.
		assertSame(SrteFailoverStrategy.NONE, SrteFailoverStrategy.valueOf("None"));

		PrintRequest request = new PrintRequest(7, "report", "jdoe", null);
		PrintRequest sameJob = new PrintRequest(7, "other title", "jdoe", null);
		sameJob.setSessionId("12");
		// Requests with the same job ID and user are equal, and hash alike, even though their
		// title and session ID differ.
		assertEquals(request, sameJob);
		assertEquals(request.hashCode(), sameJob.hashCode());

		DirectPrintRequest direct = new DirectPrintRequest(5, "jdoe", null);
		Set requests = new HashSet();
		requests.add(direct);
		assertTrue(requests.contains(direct));
		// The copy with a spooler address is found in the set, so the address plays no part in
		// equality or hashing; likewise, setting the session ID after adding does not lose the
		// offline request.
		assertTrue(requests.contains(direct.withSpoolerAddress("127.0.0.1")));
		OfflinePrintRequest offline = new OfflinePrintRequest(12, "jdoe", "1", null);
		requests.add(offline);
		offline.setSessionId("2");
		assertTrue(requests.contains(offline));
	}
}
