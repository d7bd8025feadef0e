/*
 * Stand-in for the SafeQ panel application on the device (the "Xlet"), reached only through the
 * ComManager. It registers under the stand-in bundle's product id, sends its configuration and
 * XLET_READY when the servlet (dalp argument SERVLET_ID=<id>) starts listening, answers the
 * servlet's messages, and signs a user on and off for the panel page. It prints what it gets
 * ("XLET <<< ") and sends ("XLET >>> ") and appends the same lines to its log file.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.ricoh.dsdk.osgi.service.comManager.ComManager;
import jp.co.ricoh.dsdk.osgi.service.comManager.MessageListener;
import jp.co.ricoh.dsdk.service.util.ServerContext;

import org.osgi.framework.BundleContext;

public class XletStandIn implements MessageListener {

	private static final int MEMORY_LINES = 50;
	private static final String SERVLET_ID_ARGUMENT = "SERVLET_ID=";

	private final File logFile = new File(System.getProperty("java.io.tmpdir"), "x_xlet_stdout.log");

	private final BundleContext bc;
	private final String servletId;
	private final LinkedList<String> lines = new LinkedList<String>();
	private String[] configuration = { "XLET-STANDIN-1", "1.0.0", "/scan", "false", "primaryServer=localhost", "logLevel=2" };
	private boolean servletListening;
	private Timer timer;

	public XletStandIn(BundleContext bc) {
		this.bc = bc;
		this.servletId = servletId((String[]) ServerContext.getProperty(bc, "arguments"));
	}

	public void start() {
		if (servletId == null) {
			note("XLET --- no " + SERVLET_ID_ARGUMENT + "<id> in the dalp arguments: no servlet to talk to");
		}
		ComManager.getInstance().registry(bc);
		ComManager.getInstance().addListener(bc, this);
		timer = new Timer("Xlet stand-in", true);
		timer.schedule(new TimerTask() {
			public void run() {
				watchServlet();
			}
		}, 0, 1000);
	}

	public void stop() {
		if (timer != null) {
			timer.cancel();
		}
		ComManager.getInstance().removeListener(bc, this);
		ComManager.getInstance().unregistry(bc);
	}

	/** A user signs on at the panel. */
	public void login(String userId, String displayName) {
		Properties user = new Properties();
		user.setProperty("USER_ID", userId);
		user.setProperty("DISPLAY_NAME", displayName);
		send(user);
	}

	/** The user signs off at the panel. */
	public void logout() {
		send("AUTH_LOGOUT");
	}

	/** The last lines printed, oldest first. */
	public synchronized List<String> recentLines() {
		return new ArrayList<String>(lines);
	}

	public void processor(Object message) {
		if (message instanceof byte[]) {
			processObject((byte[]) message);
			return;
		}
		note("XLET <<< " + describe(message));
		if ("IS_XLET_READY".equals(message)) {
			send("XLET_READY");
		} else if ("LOGS".equals(message)) {
			send("LOGS " + existingLogFiles());
		} else if ("DELETE_LOGS".equals(message)) {
			deleteLogFiles();
		} else if (message instanceof String[]) {
			synchronized (this) {
				configuration = (String[]) ((String[]) message).clone();
			}
		}
	}

	/** Sends the configuration and XLET_READY once the servlet listens, again after it restarted. */
	private void watchServlet() {
		if (servletId == null) {
			return;
		}
		boolean listening = ComManager.getInstance().isListening(servletId);
		String[] announce = null;
		synchronized (this) {
			if (listening && !servletListening) {
				announce = (String[]) configuration.clone();
			}
			servletListening = listening;
		}
		if (announce != null) {
			send(announce);
			send("XLET_READY");
		}
	}

	private void processObject(byte[] bytes) {
		Object request;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
			try {
				request = in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			note("XLET <<< byte[" + bytes.length + "] that cannot be read: " + e);
			return;
		}
		note("XLET <<< " + describe(request));
		if (request instanceof Object[]) {
			send("ACC_PROCESSED");
		}
	}

	private void send(Object message) {
		note("XLET >>> " + describe(message));
		if (servletId == null || !ComManager.getInstance().sendMessage(servletId, message)) {
			note("XLET --- not delivered: the servlet " + servletId + " does not listen");
		}
	}

	private String existingLogFiles() {
		return logFile.exists() ? logFile.getAbsolutePath() : "NONE";
	}

	private synchronized void deleteLogFiles() {
		logFile.delete();
	}

	/** Prints the line, keeps it for the panel page and appends it to the log file. */
	private synchronized void note(String line) {
		System.out.println(line);
		lines.add(line);
		if (lines.size() > MEMORY_LINES) {
			lines.removeFirst();
		}
		try {
			Writer out = new FileWriter(logFile, true);
			try {
				out.write(line + System.getProperty("line.separator"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			System.out.println("XLET --- cannot write " + logFile + ": " + e);
		}
	}

	private static String describe(Object message) {
		return message instanceof Object[] ? Arrays.toString((Object[]) message) : String.valueOf(message);
	}

	private static String servletId(String[] arguments) {
		for (int i = 0; i < arguments.length; i++) {
			if (arguments[i].startsWith(SERVLET_ID_ARGUMENT)) {
				return arguments[i].substring(SERVLET_ID_ARGUMENT.length());
			}
		}
		return null;
	}
}
