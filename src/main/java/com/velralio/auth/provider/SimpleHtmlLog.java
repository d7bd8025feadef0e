package com.velralio.auth.provider;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * This is a log class that behaves similarly to a ring buffer; it
 * retains a certain maximum number of entries, and throws the rest
 * away.  It also timestamps for each entry.
 */

class SimpleHtmlLog {

	protected Vector logLines = new Vector();
	protected static final int LOG_LINE_LIMIT = 100;

	public SimpleHtmlLog() {
	}

	/**
	 * Adds a new log entry to the log, time stamped with the current time.
	 * Will discard the oldest entry if the buffer overflows.
	 */
	public void log(String line) {
		// Entries carry only the time of day, without a date.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss ");
		Date now = new Date();
		String dateString = formatter.format(now);
		logLines.add(dateString + line);

		// Only the newest 100 entries are kept. Example: after 166 entries, entries 66 to 165
		// remain.
		while (logLines.size() > LOG_LINE_LIMIT) {
			logLines.remove(0);
		}
	}

	/**
	 * Outputs the log as a simple, HTML div.
	 */
	public void print(PrintWriter writer) {
		for (int i = 0; i < logLines.size(); i++) {
			// The even and odd classes alternate with each entry's position in the log.
			writer.println("<div class='" + ((i & 1) == 0 ? "even" : "odd") + "'>"
					+ logLines.get(i) + "</div>");
		}
	}

	/**
	 * Gets the current number of log lines.
	 */
	public int lines() {
		return logLines.size();
	}

	public static void main(String[] args) {
		SimpleHtmlLog log = new SimpleHtmlLog();
		for (int i = 0; i < 166; i++) {
			log.log("entry" + i);
		}
		PrintWriter out = new PrintWriter(System.out, true);

		log.print(out);
	}
}
