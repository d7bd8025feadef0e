/*
 * Binds one subsystem name to static calls of Logger.writeMessage, one method per level. trace and
 * debug both log at DEBUG, and only the second error method passes a Throwable.
 */
package eu.bridalio.logger;

/**
 * Writes the messages of one subsystem to the {@link Logger}.
 */
public class Log {

	private final String subsys;

	Log(String subsys) {
		this.subsys = subsys;
	}

	public void trace(String msg) {
		Logger.writeMessage(msg, subsys, Logger.DEBUG);
	}

	public void debug(String msg) {
		Logger.writeMessage(msg, subsys, Logger.DEBUG);
	}

	public void info(String msg) {
		Logger.writeMessage(msg, subsys, Logger.INFO);
	}

	public void warn(String msg) {
		Logger.writeMessage(msg, subsys, Logger.WARNING);
	}

	public void error(String msg) {
		Logger.writeMessage(msg, subsys, Logger.ERROR);
	}

	public void error(String msg, Throwable t) {
		Logger.writeMessage(msg, subsys, Logger.ERROR, t);
	}
}
