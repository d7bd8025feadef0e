/*
 * Accepts a Java-serialized DirectPrintRequest in the HTTP body and reads it through an
 * ObjectInputStream that resolves only the class names in SERIALIZED_CLASSES. If the request has
 * no spooler address, the client's address is filled in, and the request is then serialized again
 * and passed to XletCommander. The device must be awake first, or 503 is sent. A body that cannot
 * be read as a request gets 400 with a short error text; other IO failures get 500.
 */
package eu.bridalio.servlet;

import com.bridalio.safeq.terminal.printing.sret.DirectPrintRequest;
import com.bridalio.safeq.util.StreamUtils;

import eu.bridalio.logger.Log;
import eu.bridalio.logger.LoggerFactory;
import eu.bridalio.net.XletCommander;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OptionalDataException;
import java.io.PrintWriter;
import java.io.StreamCorruptedException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Prijimani pozadavku na tisk - vytahne z pozadavku informace o jobu a posle
 * je do XLETu
 */
public class DirectPrintServlet extends HttpServlet {

	private static final long serialVersionUID = 7519397244035569832L;

	private static final String SERVLET_NAME = "DirectPrintServlet";	

	/** The classes that a serialized DirectPrintRequest is made of; no other class is read from a request. */
	private static final List SERIALIZED_CLASSES = Arrays.asList(new String[] {
			DirectPrintRequest.class.getName() + "$DirectPrintRequestSerializationProxy",
			"java.math.BigDecimal", "java.math.BigInteger", "java.lang.Number", "[B" });

	private final Log log = LoggerFactory.getLogger(this);

	public void doGet(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		processRequest(req, resp);
	}

	public void doPost(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		processRequest(req, resp);
	}

	private void processRequest(final HttpServletRequest req,
			final HttpServletResponse resp) throws IOException {

		ObjectInputStream in = null;

		try {

			in = new ObjectInputStream(req.getInputStream()) {
				// Called for each class descriptor in the stream, including field types such as
				// BigDecimal; an unlisted name throws before super.resolveClass, so that class is
				// never loaded, and readDirectPrintRequest turns the InvalidClassException into a
				// 400.
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!SERIALIZED_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Not a class of a DirectPrintRequest.");
					}
					return super.resolveClass(desc);
				}
			};
			if (isDeviceAwake()) {
				DirectPrintRequest printRequest = readDirectPrintRequest(resp, in);
				
				// A null here means the read failed and the 400 has already been sent, so nothing
				// is forwarded.
				if (printRequest != null) {
					printRequest = enhanceWithHostAddress(req, printRequest);
					sendPrintRequestToXlet(printRequest);

					resp.setStatus(HttpServletResponse.SC_OK);
				}
			} else {
				resp.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
			}
		} catch (IOException ioe) {
			log.error("Error processing DirectPrintRequest.", ioe);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			closeInputStream(in);
		}
	}	
	
	private DirectPrintRequest enhanceWithHostAddress(HttpServletRequest req, DirectPrintRequest printRequest) {
		log.debug("Resolving spooler address...");
		
		// A spooler address set by the sender is kept; only a null one is replaced by the client
		// address.
		if (printRequest.getSpoolerAddress() == null) {
			String spoolerAddress = getClientIpAddress(req);
			printRequest = printRequest.withSpoolerAddress(spoolerAddress);
		}
		
		log.debug("Spooler address resolved [" + printRequest.getSpoolerAddress() + "]");
		return printRequest;
	}
	
	private String getClientIpAddress(HttpServletRequest request) {
	    String ip = request.getHeader("X-Forwarded-For");
	    if (isNullOrEmpty(ip)) {
	        ip = request.getHeader("Proxy-Client-IP");
	    }
	    if (isNullOrEmpty(ip)) {
	        ip = request.getHeader("WL-Proxy-Client-IP");
	    }
	    if (isNullOrEmpty(ip)) {
	        ip = request.getHeader("HTTP_CLIENT_IP");
	    }
	    if (isNullOrEmpty(ip)) {
	        ip = request.getHeader("HTTP_X_FORWARDED_FOR");
	    }
	    if (isNullOrEmpty(ip)) {
	        ip = request.getRemoteAddr();
	    }
	    return ip;
	}
	
	private boolean isNullOrEmpty(String ip) {
		// "unknown" in any letter case counts as absent, the same as null or an empty string.
		return ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip);
	}

	private void sendPrintRequestToXlet(DirectPrintRequest printRequest) throws IOException{
		log.debug("Sending DirectPrintRequest: " + printRequest);
		XletCommander.sendMessage(StreamUtils.toByteArray(printRequest), SERVLET_NAME);
	}
	
	private DirectPrintRequest readDirectPrintRequest(HttpServletResponse resp, ObjectInputStream in) throws IOException {
		
		DirectPrintRequest printRequest = null;
		String errorMessage = null;
		Throwable throwable = null;

		try {
			// The catch clauses run from the IOException subclasses to IOException itself, an
			// order Java requires, and each sets the text that handleErrorState sends to the
			// client.
			printRequest = (DirectPrintRequest) in.readObject();
		}
		catch (ClassNotFoundException cnfe) {
			errorMessage = "Class of a serialized object cannot be found.";
			throwable = cnfe;
		}
		catch (InvalidClassException ice) {
			errorMessage = "Something is wrong with a class used by serialization."; 
			throwable = ice;
		}
		catch (StreamCorruptedException sce) {
			errorMessage = "Control information in the stream is inconsistent.";
			throwable = sce;
		}
		catch (OptionalDataException ode) {
			errorMessage = "Primitive data was found in the stream instead of objects.";
			throwable = ode;
		}
		catch (IOException ioe) {
			errorMessage = "I/O exception occurred.";
			throwable = ioe;
		}				
		finally {
			// Closed whether or not the read succeeded, so processRequest does not close it again
			// on this path.
			closeInputStream(in);
		}
		
		if (errorMessage != null) {
			System.err.println("Handle error  " + errorMessage);
			handleErrorState(resp, errorMessage, throwable);
		}

		return printRequest;
	}

	private boolean isDeviceAwake() {
		DeviceAwakener deviceAwakener = new DeviceAwakener();
		return deviceAwakener.wakeUpDevice();
	}
	
	private void closeInputStream(InputStream stream) {
		try {
			if(stream != null)
				stream.close();
		} catch (IOException e) {
			log.error("I/O exception while closing InputStream occurred.", e);
		}
	}
	
	private void closeWriter(Writer writer) {
		try {
			if (writer != null) {
				writer.close();
			}
		} catch (IOException e) {
			log.error("I/O exception while closing closeable occurred.", e);
		}
	}	
	
	/**
	 * Logs the cause, answers 400 and writes only the short message, never the exception, to the
	 * body.
	 */
	private void handleErrorState(HttpServletResponse resp, String errorMessage, Throwable throwable) throws IOException {
		PrintWriter out = null;
		try {
			log.error("Unable to deserialize object from request, " + errorMessage, throwable);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			out = resp.getWriter();
			out.println(errorMessage);
		} finally {
			closeWriter(out);
		}
	}
}
