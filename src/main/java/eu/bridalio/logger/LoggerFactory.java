package eu.bridalio.logger;

import eu.bridalio.utils.StringUtils;

/**
 * Creates a {@link Log} for an object (its short class name is the subsystem) or a subsystem name.
 */
public class LoggerFactory {

	public static Log getLogger(Object owner) {
		return new Log(StringUtils.getClassName(owner));
	}

	public static Log getLogger(String subsys) {
		return new Log(subsys);
	}
}
