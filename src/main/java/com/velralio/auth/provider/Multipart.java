/*
 * Parses a multipart/form-data body into named parts, keeping text fields as strings and streaming
 * file fields into temporary files. The request and stream constructors read the body through
 * process(), which checks the opening delimiter and then calls processPart() until the closing
 * delimiter sets done. read() and readLine() share a one-byte pushback slot and record the line
 * break that was consumed. A GET request is not parsed; its parameters are read later from the
 * request itself. Parts are kept by name, so a later part with the same name replaces an earlier
 * one.
 */
package com.velralio.auth.provider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

/**
 * Description:
 *   This class is a helper utility that parses multipart/form-data posts.
 *
 */
class Multipart {
	protected InputStream in = null;
	/**
	 * -2 marks an empty pushback slot, because -1 is already taken by in.read() for end of stream.
	 */
	protected int push_back = -2;
	protected String boundary = null;
	protected boolean done = false;
	protected Hashtable parts = new Hashtable();
	protected HttpServletRequest request = null;
	protected OutputStream debug = null;
	// the line break that ended the last line read, "" at the end of the input
	protected String lineEnd = "";

	/**
	 * constructor, parse multipart from HttpServeltRequest
	 */
	public Multipart(HttpServletRequest request) throws IOException {
		this(request, null);
	}

	/**
	 * constructor with InputStream.
	 */
	public Multipart(InputStream in, String boundary) throws IOException {
		this(in, boundary, null);
	}

	/**
	 * constructor, parse multipart from HttpServeltRequest with debug OutputStream.
	 */
	public Multipart(HttpServletRequest request, OutputStream debug) throws IOException {
		this.debug = debug;
		if (request.getMethod().equalsIgnoreCase("GET")) {
			this.request = request;
		} else {
			in = new BufferedInputStream(request.getInputStream(), 8192);
			// Delimiter lines in the body are "--" followed by the content-type boundary, so
			// boundary=abc gives "--abc".
			boundary = "--" + getBoundary(request.getContentType());
			process();
		}
	}

	/**
	 * constructor with debug OutputStream
	 */
	public Multipart(InputStream in, String boundary, OutputStream debug) throws IOException {
		this.in = in;
		this.boundary = boundary;
		this.debug = debug;
		process();
	}

	/**
	 * get parameter.
	 */
	public Part getParameter(String name) {
		Part p = null;
		// For a GET request parts stays empty, so getParameters() returns an empty array in that
		// mode.
		if (request == null) {
			p = (Part) parts.get(name);
		} else {
			p = new Part(name, request.getParameter(name), null, null);
		}

		return p;
	}

	/**
	 * get parameters with Match instance.
	 */
	public Part[] getParameters(Match f) {
		ArrayList pl = new ArrayList();
		Enumeration e = parts.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			Part part = (Part) parts.get(name);
			if (f.match(name, part)) {
				pl.add(part);
			}
		}

		Part[] pa = new Part[pl.size()];
		for (int i = 0; i < pl.size(); i++) {
			pa[i] = (Part) pl.get(i);
		}

		return pa;
	}

	/**
	 * process multipart body
	 *
	 * @throws IOException
	 */
	protected void process() throws IOException {
		String line = readLine();
		// The first line must equal the delimiter exactly, so any preamble before it raises an
		// IOException.
		if (!line.equals(boundary)) {
			throw new IOException("<br />" + line + "<br />" + boundary + "<br />");
		}
		Part p = processPart();
		parts.put(p.getName(), p);
		while (!done) {
			p = processPart();
			parts.put(p.getName(), p);
		}
	}

	//--[process part]--

	/**
	 * process part as one parameter
	 *
	 * @return Part instanse
	 * @throws IOException
	 */
	protected Part processPart() throws IOException {
		Hashtable headers = new Hashtable();
		String line = readLine();
		// Headers run until a blank line. For Content-Disposition: form-data; name="f";
		// filename="a.txt" the table holds value "form-data", name "f" and filename "a.txt".
		while (!line.equals("")) {
			int p = line.indexOf(":");
			if (p != -1) {
				String name = line.substring(0, p).trim();
				String value = line.substring(p + 1).trim();
				String[] semi = split(value, ";");

				Hashtable props = new Hashtable();
				if (semi.length >= 2) {
					value = semi[0];
					for (int s = 1; s < semi.length; s++) {
						int e = semi[s].indexOf("=");
						if (e > 0) {
							String propname = semi[s].substring(0, e).trim();
							String propvalue = semi[s].substring(e + 1).trim();
							// Keeps only the text between the first and last double quote, which
							// strips the surrounding quotes.
							int f = propvalue.indexOf('\"');
							int l = propvalue.lastIndexOf('\"');
							if (f != -1 && l != -1) {
								propvalue = propvalue.substring(f + 1, l);
							}
							props.put(propname, propvalue);
						}
					}
				}
				props.put("value", value);
				headers.put(name, props);
			}

			line = readLine();
		}

		Hashtable disposition = (Hashtable) headers.get("Content-Disposition");
		Hashtable type = (Hashtable) headers.get("Content-Type");
		Hashtable encoding = (Hashtable) headers.get("Content-Transfer-Encoding");

		Part part = null;
		if (disposition != null) {
			String partName = (String) disposition.get("name");
			String partValue = null;
			String partFilename = null;
			File partFile = null;

			// File data is copied byte by byte until a line break followed by the full delimiter.
			// That final line break belongs to the delimiter and is not written.
			if (disposition.containsKey("filename")) {
				File tempFile = File.createTempFile("tmp", null);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(tempFile), 8192);
				try {
					int read = read();
					while (read != -1) {
						int cri = 0;
						byte[] cr = null;
						int boi = 0;
						byte[] bo = null;
						boolean lineBreak = false;

						//
						// A line break may be followed by the boundary, which ends the file data.
						//
						if (read == 13) {
							cr = new byte[2];
							cr[cri++] = (byte) read;
							lineBreak = true;
							read = read();
							if (read == 10) {
								cr[cri++] = (byte) read;
							} else {
								// A lone CR is still a line break; the byte after it is pushed
								// back so the next read() returns it.
								push_back = read;
							}
						} else if (read == 10) {
							cr = new byte[1];
							cr[cri++] = (byte) read;
							lineBreak = true;
						}

						if (lineBreak) {
							// Matches the delimiter one byte at a time. On a mismatch, the line
							// break and the bytes matched so far are written below as ordinary
							// data.
							bo = new byte[boundary.length()];
							for (boi = 0; boi < boundary.length(); boi++) {
								read = read();
								if (read != boundary.charAt(boi)) {
									break;
								}
								bo[boi] = (byte) read;
							}

							if (boi == boundary.length()) {
								// Appends the rest of the delimiter line, such as "--" on the
								// closing one, so the done check below can see it.
								line = boundary + readLine();
								break;
							}
						}

						if (cr != null) {
							for (int i = 0; i < cri; i++) {
								out.write(cr[i]);
							}
						}

						if (bo != null) {
							for (int i = 0; i < boi; i++) {
								out.write(bo[i]);
							}
						}

						//
						// A line break that ended the match may itself come before the boundary.
						//
						if (lineBreak && (read == 13 || read == 10)) {
							continue;
						}
						out.write(read);
						read = read();
					}
				} catch (IOException e) {
					// The partial temp file is closed and deleted before the exception is
					// rethrown.
					out.close();
					tempFile.delete();
					throw e;
				}
				out.close();

				partFilename = (String) disposition.get("filename");
				partFile = tempFile;
			} else {
				// Text lines are joined with the break that ended each one. A break is added only
				// when another content line follows, so "a\r\nb\r\n--abc" gives "a\r\nb". An empty
				// lineEnd means the input has ended.
				partValue = readLine();
				String end = lineEnd;
				line = readLine();
				while (!line.startsWith(boundary) && end.length() > 0) {
					partValue = partValue + end + line;
					end = lineEnd;
					line = readLine();
				}
			}

			if (line.startsWith(boundary)) {
				// Only the closing delimiter ends in "--", and that stops the loop in process().
				done = line.endsWith("--");
			} else {
				// Reached when the input ends before any delimiter line.
				throw new IOException("no boundary2");
			}

			part = new Part(partName, partValue, partFilename, partFile);
		}

		return part;
	}

	/**
	 * read a character
	 *
	 * @return character code
	 * @throws IOException
	 */
	protected int read() throws IOException {
		// A pushed-back byte is returned first, and only fresh stream bytes go to debug, so no
		// byte is echoed twice.
		int read = push_back;
		push_back = -2;
		if (read == -2) {
			read = in.read();
			if (debug != null) {
				debug.write(read);
			}
		}

		return read;
	}

	/**
	 * read a line as String
	 *
	 * @return read line as String
	 * @throws IOException
	 */
	protected String readLine() throws IOException {
		StringBuffer s = new StringBuffer(1024);
		int read = read();
		while (true) {
			// Stops at CR, LF or end of input. CRLF is consumed as one break, and a byte that
			// follows a lone CR is pushed back.
			if (read == -1 || read == 13 || read == 10) {
				break;
			}
			s.append((char) read);
			read = read();
		}

		lineEnd = (read == -1) ? "" : String.valueOf((char) read);
		if (read == 13) {
			read = read();
			if (read != 10) {
				push_back = read;
			} else {
				lineEnd = "\r\n";
			}
		}

		return s.toString();
	}

	/**
	 * split the string(s) with string(sub).
	 */
	public static String[] split(String s, String sub) {
		ArrayList al = new ArrayList();

		// Adjacent or trailing separators yield empty strings, so "a;;b;" gives "a", "", "b", "".
		int i = s.indexOf(sub);
		while (i != -1) {
			al.add(s.substring(0, i));
			s = s.substring(i + sub.length());
			i = s.indexOf(sub);
		}
		al.add(s);

		String[] sa = new String[al.size()];
		for (int j = 0; j < al.size(); j++) {
			sa[j] = (String) al.get(j);
		}

		return sa;
	}

	/**
	 * get boudary String from content type String
	 *
	 * @param contenttype content type String
	 * @return boudary string
	 */
	public static String getBoundary(String contenttype) {
		String boundary = "";

		// The search is case-insensitive, and the value is cut at the next ';'. For boundary="xy"
		// the quotes are stripped, giving xy. If no boundary is present the result is "".
		int pos = contenttype.toLowerCase().indexOf("boundary=");
		if (pos != -1) {
			boundary = split(contenttype.substring(pos + "boundary=".length()), ";")[0].trim();
			if (boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
				boundary = boundary.substring(1, boundary.length() - 1);
			}
		}

		return boundary;
	}

	//--[Interface Match]-------------------

	/**
	 * Interface Match
	 */
	public interface Match {
		public boolean match(String name, Part part);
	}

	//--[Class Part]-------------------

	/**
	 * Part class
	 *
	 */
	public class Part {
		protected String name = null;
		protected String value = null;
		protected String filename = null;
		protected File file = null;

		protected Part(String name, String value, String filename, File file) {
			this.name = name;
			this.value = value;
			this.filename = filename;
			this.file = file;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public String getFileName() {
			return filename;
		}

		public File getFile() {
			return file;
		}

		/**
		 * Copies the file to target, then deletes the old file and points this part at target.
		 * Both streams are closed even if the copy fails, but the old file is deleted only after a
		 * successful copy.
		 */
		public void move(File target) throws IOException {
			FileInputStream in = new FileInputStream(file);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(target);

				byte b[] = new byte[8192];
				int read = in.read(b);
				while (read >= 0) {
					if (read > 0) {
						out.write(b, 0, read);
					}
					read = in.read(b);
				}
			} finally {
				in.close();
				if (out != null) {
					out.close();
				}
			}

			file.delete();
			file = target;
		}
	}
}
