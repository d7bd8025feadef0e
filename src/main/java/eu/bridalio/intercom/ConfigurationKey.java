/*
 * Holds the string names of configuration settings as shared constants, so code that looks
 * settings up uses one spelling. The class is final and holds only static String constants.
 * ServletDalpConfigurationService looks up XLET_ID and the three card-reader keys by
 * case-sensitive prefix match against the servlet's argument strings. A key that is a prefix of
 * another key would also match that key's entries.
 */
package eu.bridalio.intercom;

public final class ConfigurationKey {
	
	public final static String CONFIGURATION_PORT = "CONF_PORT";
	public final static String ACCOUNTING_TIMEOUT = "ACCOUNTING_TIMEOUT";
	public final static String SERVLET_ID = "SERVLET_ID";
	/**
	 * Matches an argument entry such as XLET_ID=value. getXletProductID takes the text after '=',
	 * or XletCommander.DEFAULT_XLET_PRODUCT_ID when no entry matches.
	 */
	public final static String XLET_ID = "XLET_ID";
	public final static String SMALL_DEVICE_IDS = "SMALL_DEVICE_IDS";
	
	public final static String PRIMARY_SERVER = "primaryServer";
	public final static String FAILOVER_SERVERS = "failoverServers";
	public final static String TERMINAL_ID = "terminalId";
	public final static String SQTA_SECURED = "sqtaSecured";
	public final static String SQTA_PORT = "sqtaPort";
	public final static String TERMINAL_SERVER_PORT = "terminalServerPort";
	public final static String ACCOUNTING_ENABLED = "accountingEnabled";
	public final static String PAYMENT_ENABLED = "paymentEnabled";
	public final static String JOB_LIST_STYLE = "jobListStyle";
	public final static String WELCOME_TEXT = "welcomeToSafeQText";
	public final static String SNMP_COMMUNITY = "snmpCommunity";
	public final static String CURRENCY_FORMAT = "currencyFormat";
	public final static String WPS_ENABLED = "wpsEnabled";
	public final static String SHOW_SESSION_SUMMARY = "showSessionSummary";
	public final static String FAILOVER_CHECK_INTERVAL = "failoverCheckInterval";
	public final static String FAILOVER_STRATEGY = "failoverStrategy";
	public final static String ENABLE_SLEEP_IN_SESSION = "enableSleepInSession";
	public final static String ENABLE_DOUBLE_BYTES = "enableDoubleByteSupport";
	public final static String ENABLE_DEBUG_MEMORY = "debugMemory";
	public final static String IS_ENTERPRISE = "isEnterprise";
	public final static String FINISHING_OPTIONS_ENABLED = "enableFinishingOptions";
	public final static String PDF_ROTATION_ENABLED = "enablePdfRotation";
	public final static String SERVER_CERTIFICATE_VALIDATION = "enableServerCertificateValidation";
	public final static String LOG_LEVEL = "logLevel";
	public final static String CHECK_DEVICE_STATUS = "checkDeviceStatus";
	public final static String SYSTEM_REBRANDING = "systemRebranding";
	
	// Dalp Specific Configuration
	public static final String CARD_READER_INTERFACE_SUBCLASS = "cardReaderInterfaceSubclass";
	/**
	 * Parsed as a decimal int and narrowed to a byte, the same way as the subclass key above. The
	 * default is 0x01.
	 */
	public static final String CARD_READER_INTERFACE_PROTOCOL = "cardReaderInterfaceProtocol";
	/**
	 * Parsed with Boolean.valueOf, so only the text true in any case enables it. The default of
	 * true applies only when no argument entry starts with this key.
	 */
	public static final String CARD_READER_CLAIM_FIRST_ACTIVE_INTERFACE = "cardReaderClaimFirstActiveInterface";
}
