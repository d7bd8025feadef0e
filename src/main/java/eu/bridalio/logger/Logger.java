package eu.bridalio.logger;

import com.bridalio.safeq.util.AutoTask;

import eu.bridalio.intercom.ConfigData;
import eu.bridalio.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The servlet's log. Messages at or above the configured level go to the log file, or to the
 * standard output before {@link #initialize} and where no file can be written. The swapper keeps
 * the file bounded: a file grown over {@link #MAX_FILE_SIZE} is moved aside to one backup
 * ("&lt;file&gt;.1", replacing the older one) and a new file is started.
 */
public class Logger {

	public static final int DEBUG = 1;
	public static final int INFO = 2;
	public static final int WARNING = 3;
	public static final int ERROR = 4;

	private static final String[] LEVEL_NAMES = { "DEBUG", "INFO", "WARN", "ERROR" };
	private static final String SUBSYS = "Logger";
	static final long MAX_FILE_SIZE = 512 * 1024;
	private static final long SWAP_CHECK_PERIOD = 60; // seconds

	private static int logLevel = DEBUG;
	private static boolean debugMemory = false;
	private static String prefix = "";
	private static File logFile = null;
	private static PrintStream out = System.out;
	private static AutoTask swapper = null;

	/**
	 * Starts writing to the file in the directory, and the swapper that keeps it bounded.
	 *
	 * @param dir directory of the log files
	 * @param fileName name of the log file
	 * @param linePrefix written at the start of each line
	 * @param configuration applied as by {@link #configure(ConfigData)} where not null
	 */
	public static synchronized void initialize(String dir, String fileName, String linePrefix,
			ConfigData configuration) {
		prefix = linePrefix == null ? "" : linePrefix;
		logFile = new File(dir, fileName);
		openFile();
		if (configuration != null) {
			configure(configuration);
		}
		stopSwapper();
		swapper = new AutoTask(new Runnable() {
			public void run() {
				swapIfFull();
			}
		}, SWAP_CHECK_PERIOD, "LogSwapper", SWAP_CHECK_PERIOD);
		swapper.startTimer();
	}

	public static synchronized void configure(ConfigData configuration) {
		logLevel = configuration.getLogLevel();
		debugMemory = configuration.isDebugMemory();
		writeMessage("Log level " + logLevel + ", debug memory " + debugMemory, SUBSYS, INFO);
	}

	public static void writeMessage(String msg, String subsys, int level) {
		writeMessage(msg, subsys, level, null);
	}

	public static synchronized void writeMessage(String msg, String subsys, int level, Throwable t) {
		if (level >= logLevel) {
			write(msg, subsys, level, t);
		}
	}

	private static void write(String msg, String subsys, int level, Throwable t) {
		String levelName = LEVEL_NAMES[Math.max(DEBUG, Math.min(ERROR, level)) - 1];
		out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + prefix + " "
				+ levelName + " [" + subsys + "] " + msg);
		if (t != null) {
			t.printStackTrace(out);
		}
		out.flush();
	}

	/**
	 * Writes the message with the memory in use, while debug memory is on.
	 */
	public static void logMemory(String msg, String subsys) {
		if (debugMemory) {
			Runtime rt = Runtime.getRuntime();
			synchronized (Logger.class) {
				write(msg + " [memory used " + (rt.totalMemory() - rt.freeMemory()) / 1024 + " kB of "
						+ rt.totalMemory() / 1024 + " kB]", subsys, INFO, null);
			}
		}
	}

	/**
	 * @return the existing log files joined by ';', or "NONE"
	 */
	public static synchronized String getExistingLogFiles() {
		List files = new ArrayList();
		if (logFile != null) {
			File[] candidates = { logFile, backupFile() };
			for (int i = 0; i < candidates.length; i++) {
				if (candidates[i].exists()) {
					files.add(candidates[i].getAbsolutePath());
				}
			}
		}
		return files.isEmpty() ? "NONE" : StringUtils.join(files, ";");
	}

	/**
	 * Deletes the log files and starts a new one.
	 */
	public static synchronized void deleteFiles() {
		if (logFile == null) {
			return;
		}
		closeFile();
		logFile.delete();
		backupFile().delete();
		openFile();
	}

	public static synchronized void stopSwapper() {
		if (swapper != null) {
			swapper.cleanup();
			swapper = null;
		}
	}

	/**
	 * Stops the swapper and the file; messages go to the standard output again.
	 */
	public static synchronized void release() {
		stopSwapper();
		closeFile();
		logFile = null;
	}

	/**
	 * Moves the log file aside when it has grown over {@link #MAX_FILE_SIZE}.
	 */
	static synchronized void swapIfFull() {
		if (logFile == null || logFile.length() <= MAX_FILE_SIZE) {
			return;
		}
		closeFile();
		File backup = backupFile();
		backup.delete();
		if (!logFile.renameTo(backup)) {
			logFile.delete();
		}
		openFile();
		writeMessage("Log file swapped, the previous one is " + backup.getName(), SUBSYS, INFO);
	}

	private static File backupFile() {
		return new File(logFile.getPath() + ".1");
	}

	private static void openFile() {
		try {
			out = new PrintStream(new FileOutputStream(logFile, true), true);
		} catch (IOException e) {
			out = System.out;
			writeMessage("Cannot write the log file " + logFile + ", logging to the standard output", SUBSYS,
					ERROR, e);
		}
	}

	private static void closeFile() {
		if (out != System.out) {
			out.close();
		}
		out = System.out;
	}
}
