/*
 * Supplies default configuration values as two maps from ConfigurationKey to a string value, one
 * for mandatory keys and one for optional keys. Every value is held as text: booleans as "true" or
 * "false", numbers as decimal strings, and enum-backed settings as the getName() of an enum
 * constant. Each call builds a new HashMap and returns it wrapped as unmodifiable, so callers get
 * their own read-only view.
 */
package eu.bridalio.intercom;

import com.bridalio.safeq.terminal.PrintingApplicationLayout;
import com.bridalio.safeq.terminal.SrteFailoverStrategy;
import com.bridalio.safeq.terminal.rebranding.Rebranding;
import eu.bridalio.logger.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DefaultValues {
	private static final String PRIMARY_SERVER = "";
	private static final String SERVER_LIST = "";
	private static final String TERMINAL_ID = "0";
	private static final String SQTA_SECURED = "false";
	private static final String SQTA_PORT = "5021";
	private static final String TERMINAL_SERVER_PORT = "5012";
	/**
	 * Default job list style, stored as the getName() text of a PrintingApplicationLayout
	 * constant.
	 */
	private static final String JOB_LIST_TYPE_STYLE = PrintingApplicationLayout.WAITING_PRINTED_FAVORITE.getName();
	private static final String SNMP_COMMUNITY = "public";
	private static final String ACCOUNTING_ENABLED = "true";
	private static final String ENTERPRISE_MODE = "false";
	private static final String PDF_ROTATION = "true";
	private static final String IS_PAYMENT_ENABLED = "false";
	private static final String SHOW_SESSION_SUMMARY = "false";
	private static final String SLEEP_IN_SESSION_ENABLED = "true";
	private static final String IS_WPS_ENABLED = "false";
	/**
	 * A format pattern with a single %s placeholder, where the amount goes after the dollar sign.
	 */
	private static final String CURRENCY_FORMAT = "$%s";
	private static final String ENABLE_DOUBLE_BYTE_SUPPORT = "false";
	private static final String FINISHING_OPTION_ENABLED = "false";
	private static final String FAILOVER_CHECK_INTERVAL = "30";
	/**
	 * Defaults to NONE's name, which is also the value ConfigData.getSystemRebranding returns for
	 * any unrecognized brand.
	 */
	private static final String SYSTEM_REBRANDING = Rebranding.NONE.getName();
	
	/**
	 * Public, unlike most defaults, so code outside this class can use these values directly.
	 * ConfigData.getWelcomeText returns WELCOME_TEXT when decoding fails.
	 */
	public static final String FAILOVER_STRATEGY = SrteFailoverStrategy.PARALLEL.getName();
	public static final String WELCOME_TEXT = "Acme SafeQ Terminal Embedded";
	
	private static final String DEBUG_MEMORY = "false";
	/**
	 * The log level is built from the Logger.DEBUG constant and held as its decimal string.
	 */
	public static final String DEFAULT_LOG_LEVEL = String.valueOf(Logger.DEBUG);
	private static final String DEFAULT_CHECK_DEVICE_STATUS = "false";
	
	/**
	 * Returns 17 entries, one for each mandatory key. Calling put on the result throws
	 * UnsupportedOperationException because of the unmodifiable wrapper.
	 */
	public static Map getMandatory() {
		
		Map map = new HashMap();
		
		map.put(ConfigurationKey.PRIMARY_SERVER, PRIMARY_SERVER);
		map.put(ConfigurationKey.FAILOVER_SERVERS, SERVER_LIST);
		map.put(ConfigurationKey.TERMINAL_ID, TERMINAL_ID);
		map.put(ConfigurationKey.SQTA_SECURED, SQTA_SECURED);
		map.put(ConfigurationKey.SQTA_PORT, SQTA_PORT);
		map.put(ConfigurationKey.TERMINAL_SERVER_PORT, TERMINAL_SERVER_PORT);
		map.put(ConfigurationKey.ACCOUNTING_ENABLED, ACCOUNTING_ENABLED);
		map.put(ConfigurationKey.PAYMENT_ENABLED, IS_PAYMENT_ENABLED);
		map.put(ConfigurationKey.JOB_LIST_STYLE, JOB_LIST_TYPE_STYLE);
		map.put(ConfigurationKey.WELCOME_TEXT, WELCOME_TEXT);
		map.put(ConfigurationKey.SNMP_COMMUNITY, SNMP_COMMUNITY);
		map.put(ConfigurationKey.CURRENCY_FORMAT, CURRENCY_FORMAT);
		map.put(ConfigurationKey.WPS_ENABLED, IS_WPS_ENABLED);
		map.put(ConfigurationKey.SHOW_SESSION_SUMMARY, SHOW_SESSION_SUMMARY);
		map.put(ConfigurationKey.ENABLE_SLEEP_IN_SESSION, SLEEP_IN_SESSION_ENABLED);
		map.put(ConfigurationKey.ENABLE_DEBUG_MEMORY, DEBUG_MEMORY);
		map.put(ConfigurationKey.IS_ENTERPRISE, ENTERPRISE_MODE);
		
		return Collections.unmodifiableMap(map);
	}

	/**
	 * Returns 8 entries for optional keys, including failover timing and strategy, log level,
	 * device-status checking and rebranding. None of these keys appear in the mandatory map.
	 */
	public static Map getNotMandatory() {
		
		Map map = new HashMap();
		
		map.put(ConfigurationKey.FAILOVER_CHECK_INTERVAL, FAILOVER_CHECK_INTERVAL);
		map.put(ConfigurationKey.FAILOVER_STRATEGY, FAILOVER_STRATEGY);
		map.put(ConfigurationKey.ENABLE_DOUBLE_BYTES, ENABLE_DOUBLE_BYTE_SUPPORT);
		map.put(ConfigurationKey.PDF_ROTATION_ENABLED, PDF_ROTATION);
		map.put(ConfigurationKey.FINISHING_OPTIONS_ENABLED, FINISHING_OPTION_ENABLED);
		map.put(ConfigurationKey.LOG_LEVEL, DEFAULT_LOG_LEVEL);
		map.put(ConfigurationKey.CHECK_DEVICE_STATUS, DEFAULT_CHECK_DEVICE_STATUS);
		map.put(ConfigurationKey.SYSTEM_REBRANDING, SYSTEM_REBRANDING);
		
		return Collections.unmodifiableMap(map);
	}
}
