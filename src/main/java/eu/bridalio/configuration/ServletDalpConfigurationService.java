/*
 * Reads servlet settings from the "arguments" and "home" properties that ServerContext returns for
 * the bundle, and converts them to strings, bytes or booleans with fallback defaults. Callers get
 * the one shared instance from getInstance and must pass a non-null BundleContext to initialize
 * before any getter returns real data. Until then the getters see an empty argument list or an
 * empty home path and fall back to defaults. Each getter fetches the argument array afresh, finds
 * the entry whose text starts with the requested key, and takes the trimmed text after its first
 * '='.
 */
package eu.bridalio.configuration;

import eu.bridalio.intercom.ConfigurationKey;
import eu.bridalio.logger.Log;
import eu.bridalio.logger.LoggerFactory;
import eu.bridalio.net.XletCommander;

import jp.co.ricoh.dsdk.service.util.ServerContext;

import org.osgi.framework.BundleContext;

/**
 * Reads configuration values from the servlet's dalp file properties.
 */
public class ServletDalpConfigurationService {

	// Configuration constants
	private static final int DEFAULT_USB_INTERFACE_SUBCLASS = 0x01;
	private static final int DEFAULT_USB_INTERFACE_PROTOCOL = 0x01;
	private static final boolean DEFAULT_CARD_READER_CLAIM_FIRST_ACTIVE_INTERFACE = true;
	
	private final Log log = LoggerFactory.getLogger(this);
	
	/**
	 * Set only by initialize. While false, both property helpers return empty values instead of
	 * querying ServerContext.
	 */
	private boolean initialized = false;
	
	private BundleContext bundleContext = null;
	
	private static ServletDalpConfigurationService singletonInstance = null;
	
	private static Object mutex = new Object();
	
	private ServletDalpConfigurationService() {

	}
	
	/**
	 * Lazily creates the single instance. The second null check inside the lock stops two threads
	 * that both saw null from each creating one.
	 */
	public static ServletDalpConfigurationService getInstance() {
		if (singletonInstance == null) {
			synchronized (mutex) {
				if (singletonInstance == null) {
					singletonInstance = new ServletDalpConfigurationService();
				}
			}
		}
		return singletonInstance;
	}
	
	/**
	 * A null context resets the service to uninitialized, and a later call with a valid context
	 * can still enable it. The stored context is reused on every property lookup.
	 */
	public void initialize(BundleContext bundleContextArg) {
		if (bundleContextArg == null) {
			initialized = false;
			log.error("Servlet Dalp Configuration Service initialization failed due to missing bundle context.");
		} else {
			bundleContext = bundleContextArg;
			initialized = true;
			log.info("Servlet Dalp Configuration Service initialization succeeded.");
		}
	}

	public String getPathToPassword() {
		String result = getHomePropertyFromDalpFile();
		log.debug("getPathToPassword result = " + result);
		return result;
	}

	public String getVersion() {
		String[] args = getArgumentPropertiesFromDalpFile();
		// The version is the whole first argument entry, so {"2.1", "XLET_ID=7"} gives "2.1". A
		// null or empty array, including the one returned before initialization, gives N/A.
		String result = ((args != null) && (args.length > 0)) ? args[0] : "N/A";
		log.debug("getVersion result = " + result);
		return result;
	}

	public String getXletProductID() {
		return getDalpConfigurationValue(
				getArgumentPropertiesFromDalpFile(),
				ConfigurationKey.XLET_ID,
				XletCommander.DEFAULT_XLET_PRODUCT_ID);
	}

	public byte getCardReaderInterfaceSubclass() {
		return getTypedDalpConfigurationValue(
				getArgumentPropertiesFromDalpFile(),
				ConfigurationKey.CARD_READER_INTERFACE_SUBCLASS,
				(byte) DEFAULT_USB_INTERFACE_SUBCLASS,
				Integer.toString(DEFAULT_USB_INTERFACE_SUBCLASS));
	}

	public byte getCardReaderInterfaceProtocol() {
		return getTypedDalpConfigurationValue(
				getArgumentPropertiesFromDalpFile(),
				ConfigurationKey.CARD_READER_INTERFACE_PROTOCOL,
				(byte) DEFAULT_USB_INTERFACE_PROTOCOL,
				Integer.toString(DEFAULT_USB_INTERFACE_PROTOCOL));
	}

	public boolean getCardReaderClaimFirstActiveInterface() {
		return getTypedDalpConfigurationValue(
				getArgumentPropertiesFromDalpFile(),
				ConfigurationKey.CARD_READER_CLAIM_FIRST_ACTIVE_INTERFACE,
				DEFAULT_CARD_READER_CLAIM_FIRST_ACTIVE_INTERFACE,
				Boolean.toString(DEFAULT_CARD_READER_CLAIM_FIRST_ACTIVE_INTERFACE));
	}

	
	private String[] getArgumentPropertiesFromDalpFile() {
		if (!initialized) {
			log.debug("Servlet Dalp Configuration Service usage without previous initialization is forbidden.");
			return new String[0];
		} else {
			return (String[]) ServerContext.getProperty(bundleContext, "arguments");
		}
	}
	
	private String getHomePropertyFromDalpFile() {
		if (!initialized) {
			log.debug("Servlet Dalp Configuration Service usage without previous initialization is forbidden.");
			return "";
		} else {
			return (String) ServerContext.getProperty(bundleContext, "home");
		}
	}
	
	private byte getTypedDalpConfigurationValue(
			String[] args,
			String configurationKey,
			byte defaultValueTyped,
			String defaultTextValue) {

		String result = getDalpConfigurationValue(args, configurationKey, defaultTextValue);
		log.debug("Raw configuration value for [" + configurationKey + "] is [" + result + "]");
		
		byte typedResult = defaultValueTyped;
		try {
			// The narrowing cast keeps only the low 8 bits, so "255" yields -1 and "300" yields
			// 44. Text that does not parse as a decimal int, such as "0x02", keeps the default.
			typedResult = (byte) Integer.parseInt(result);
			log.debug("Typed configuration value for [" + configurationKey + "] is [" + typedResult + "]");
		} catch (Exception ex) {
			log.debug("Exception during type conversion for [" + configurationKey + "] using default value [" + defaultValueTyped + "]");
		}
		
		return typedResult;
	}
	
	private boolean getTypedDalpConfigurationValue(
			String[] args, 
			String configurationKey, 
			boolean defaultValueTyped,
			String defaultTextValue) {
		
		String result = getDalpConfigurationValue(args, configurationKey, defaultTextValue);
		log.debug("Raw configuration value for [" + configurationKey + "] is [" + result + "]");
		
		boolean typedResult = defaultValueTyped;
		try {
			// Boolean.valueOf throws nothing and gives true only for "true" in any letter case, so
			// text such as "yes" or "1" yields false rather than the default.
			typedResult = Boolean.valueOf(result).booleanValue();
			log.debug("Typed configuration value for [" + configurationKey + "] is [" + typedResult + "]");
		} catch (Exception ex) {
			log.debug("Exception during type conversion for [" + configurationKey + "] using default value [" + defaultValueTyped + "]");
		}
		
		return typedResult;
	}

	private String getDalpConfigurationValue(
			String[] args,
			String configurationKey,
			String defaultValue) {
		
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				// Matching is by prefix, so the first entry that starts with the key wins, even
				// one for a longer key sharing that prefix. For example,
				// "cardReaderInterfaceProtocol = 2 " yields "2". An entry with no '=' makes
				// indexOf return -1, so the whole entry is trimmed and returned.
				if (args[i].startsWith(configurationKey)) {
					// Value is the trimmed text after the first '='
					String result = args[i].substring(
								args[i].indexOf("=") + 1,
								args[i].length()).trim();
					log.debug("Typed configuration value for [" + configurationKey + "] is [" + result + "]");
					return result;
				}
			}			
		}
		
		// Reached when args is null or empty, or when no entry starts with the key.
		log.debug("Using default value for [" + configurationKey + "]");
		return defaultValue;
	}

}
