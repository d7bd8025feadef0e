/*
 * Holds a terminal's configuration: four fixed values (serial number, version, scan folder,
 * small-device flag) plus a ServerConfigData of keyed server settings. Most getters read one
 * ConfigurationKey from that ServerConfigData and return it as a string, int, boolean or enum. A
 * few setters write new values back under their keys. serialize and deserialize turn the whole
 * object into a flat String array and back, always in the same field order.
 */
package eu.bridalio.intercom;

import com.bridalio.safeq.terminal.PrintingApplicationLayout;
import com.bridalio.safeq.terminal.SrteFailoverStrategy;
import com.bridalio.safeq.terminal.rebranding.Rebranding;

import eu.bridalio.logger.Log;
import eu.bridalio.logger.LoggerFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class ConfigData {
	
	/**
	 * Transient, so it is left out of Java serialization; it is only used to log decoding and
	 * rebranding failures.
	 */
	private final transient Log log = LoggerFactory.getLogger(this);
	
	private final String terminalSn;
	private final String version;
	private final String rootScanFolder;
	private final boolean isSmallMfp;
	private final ServerConfigData configuration;
	
	public ConfigData(final String terminalSn, final String version, final String rootScanFolder, final ServerConfigData configuration) {
		this(terminalSn, version, rootScanFolder, configuration, false);
	}
	
	public ConfigData(final String terminalSn, final String version, final String rootScanFolder, final ServerConfigData configuration, final boolean isSmallMfp) {
		this.configuration = configuration;
		this.terminalSn = terminalSn;
		this.version = version;
		this.rootScanFolder = rootScanFolder;
		this.isSmallMfp = isSmallMfp;
	}
	
	/**
	 * Copies the scalar fields and wraps the source's configuration in a new ServerConfigData
	 * instead of sharing the same object.
	 */
	public ConfigData(final ConfigData cfg) {
		this.terminalSn = cfg.getTerminalSn();
		this.version = cfg.getVersion();
		this.rootScanFolder = cfg.getRootScanFolder();
		this.configuration = new ServerConfigData(cfg.getConfiguration());
		this.isSmallMfp = cfg.isSmallMfp();
	}
	
	public String[] serialize(){
		// The array has four header slots plus one slot for each entry reported by
		// getConfiguration().size(). The header is written first, and ServerConfigData fills the
		// remaining slots starting at index 4.
		String[] serial = new String[configuration.getConfiguration().size() + 4];
		int index = 0;
		serial[index++] = terminalSn;
		serial[index++] = version;
		serial[index++] = rootScanFolder;
		serial[index++] = String.valueOf(isSmallMfp);
		this.configuration.serialize(serial, index);
		return serial;
	}
	
	/**
	 * Reads the slots in the same order serialize writes them. Boolean.valueOf gives true only for
	 * "true" in any letter case; any other text, including null, gives false.
	 */
	public static ConfigData deserialize(final String[] data){
		int index = 0;
		final String terminalSn = data[index++];
		final String version = data[index++];
		final String rootScanFolder = data[index++];
		final boolean isSmallMfp = Boolean.valueOf(data[index++]); 
		final ServerConfigData configuration = ServerConfigData.deserialize(data, index);
		return new ConfigData(terminalSn, version, rootScanFolder, configuration, isSmallMfp);
	}
	
	public boolean isEmulator() {
		// True when the version string contains "emulator" anywhere; for example, "2.1-emulator"
		// gives true.
		return getVersion().indexOf("emulator") != -1;
	}
	
	public String getTerminalSn(){
		return terminalSn;
	}
	
	public String getVersion(){
		return version;
	}
	
	public boolean isSmallMfp() {
		return this.isSmallMfp;
	}
	
	public String getRootScanFolder() {
		return rootScanFolder;
	}
	
	public String getPrimaryServer() {
		return this.configuration.getStringValue(ConfigurationKey.PRIMARY_SERVER);
	}
	
	public List getFailoverServers() {
		return this.configuration.getListValues(ConfigurationKey.FAILOVER_SERVERS);
	}
	
	public void setFailoverServers(List failoverServers) {
		this.configuration.addListValues(ConfigurationKey.FAILOVER_SERVERS, failoverServers);
	}
	
	public List getAvailableServers() {
		// Appends the primary server to the failover list unless the list already contains it.
		// With failover [B, C] and primary A the result is [B, C, A]; with primary B it stays [B,
		// C].
		String primaryServer = getPrimaryServer();
		List availableServers = this.getFailoverServers();

		if (!availableServers.contains(primaryServer)) {
			availableServers.add(primaryServer);
		}
		return availableServers;
	}
	
	public String getServerTerminalId() {
		return this.configuration.getStringValue(ConfigurationKey.TERMINAL_ID);
	}
	
	public boolean isSqtaSecured() {
		return this.configuration.getBoolValue(ConfigurationKey.SQTA_SECURED);
	}
	
	public int getSqtaPort() {
		return this.configuration.getIntValue(ConfigurationKey.SQTA_PORT);
	}
	
	public int getTerminalServerPort() {
		return this.configuration.getIntValue(ConfigurationKey.TERMINAL_SERVER_PORT);
	}
	
	public boolean isAccountingEnabled() {
		return this.configuration.getBoolValue(ConfigurationKey.ACCOUNTING_ENABLED);
	}
	
	public boolean isPaymentEnabled() {
		return this.configuration.getBoolValue(ConfigurationKey.PAYMENT_ENABLED);
	}
	
	public PrintingApplicationLayout getPrintingApplicationLayout() {
		// Converts the stored JOB_LIST_STYLE string with PrintingApplicationLayout.valueOf, so the
		// stored text must be one that valueOf accepts.
		return PrintingApplicationLayout.valueOf(this.configuration.getStringValue(ConfigurationKey.JOB_LIST_STYLE));
	}
	
	public String getSnmpCommunity() {
		return this.configuration.getStringValue(ConfigurationKey.SNMP_COMMUNITY);
	}
	
	public String getCurrencyFormat() {
		return this.configuration.getStringValue(ConfigurationKey.CURRENCY_FORMAT);
	}

	public boolean isWpsEnabled() {
		return this.configuration.getBoolValue(ConfigurationKey.WPS_ENABLED);
	}
	
	public int getFailoverCheckInterval() {
		return this.configuration.getIntValue(ConfigurationKey.FAILOVER_CHECK_INTERVAL);
	}
	
	public SrteFailoverStrategy getFailoverStrategy() {
		return SrteFailoverStrategy.valueOf(this.configuration.getStringValue(ConfigurationKey.FAILOVER_STRATEGY));
	}
	
	public boolean isSessionSummaryEnabled() {
		return this.configuration.getBoolValue(ConfigurationKey.SHOW_SESSION_SUMMARY);
	}
	
	public boolean isMultiLanguageSupportEnabled() {
		return this.configuration.getBoolValue(ConfigurationKey.ENABLE_DOUBLE_BYTES);
	}
	
	public String getWelcomeText() {
		try {
			// The stored text is URL-decoded, so "Hello+World%21" becomes "Hello World!". UTF-8 is
			// a charset every Java platform must support; if decoding still throws
			// UnsupportedEncodingException, the built-in default welcome text is returned.
			return URLDecoder.decode(this.configuration.getStringValue(ConfigurationKey.WELCOME_TEXT), "UTF-8");
		} catch (UnsupportedEncodingException e ) {
			log.error("Unable to get welcome text", e);
			return DefaultValues.WELCOME_TEXT;
		}
		
	}
	
	public boolean isEnterprise() {
		return this.configuration.getBoolValue(ConfigurationKey.IS_ENTERPRISE);
	}
	
	public boolean checkDeviceStatus() {
		return this.configuration.getBoolValue(ConfigurationKey.CHECK_DEVICE_STATUS);
	}

	public Rebranding getSystemRebranding() {
		try {
			String brand = this.configuration.getStringValue(ConfigurationKey.SYSTEM_REBRANDING);
			
			// Only a case-insensitive match with IPM's name selects IPM. Any other value, or an
			// IllegalArgumentException raised while reading it, gives NONE.
			if (brand.equalsIgnoreCase(Rebranding.IPM.getName())) {
				return Rebranding.IPM;
			}
			
			return Rebranding.NONE;
		} catch (IllegalArgumentException e) {
			log.error("Unable to get rebranding, using NONE.", e);
			return Rebranding.NONE;
		}
	}
	
	public boolean isSleepInSessionEnabled() {
		return this.configuration.getBoolValue(ConfigurationKey.ENABLE_SLEEP_IN_SESSION);
	}
	
	public boolean isDebugMemory() {
		return this.configuration.getBoolValue(ConfigurationKey.ENABLE_DEBUG_MEMORY);
	}
	
	public void setDebugMemory(boolean debugMemory) {
		// Stores the boolean as its string form ("true" or "false") under the key, which is the
		// form getBoolValue reads back.
		this.configuration.add(ConfigurationKey.ENABLE_DEBUG_MEMORY, String.valueOf(debugMemory));
	}
	
	public boolean isPdfRotation() {
		return this.configuration.getBoolValue(ConfigurationKey.PDF_ROTATION_ENABLED);
	}
	
	public void setPdfRotation(boolean enabled) {
		this.configuration.add(ConfigurationKey.PDF_ROTATION_ENABLED, Boolean.toString(enabled));
	}	
	
	public boolean isFinishingOptionsEnabled() {
		return this.configuration.getBoolValue(ConfigurationKey.FINISHING_OPTIONS_ENABLED);
	}
	
	public int getLogLevel() {
		return this.configuration.getIntValue(ConfigurationKey.LOG_LEVEL);
	}
	
	public void setLogLevel(int logLevel) {
		this.configuration.add(ConfigurationKey.LOG_LEVEL, String.valueOf(logLevel));
	}
	
	public ServerConfigData getConfiguration() {
		return this.configuration;
	}
	
	public void setConfiguration(ServerConfigData configuration) {
		// The final field is never replaced. Instead the existing ServerConfigData is updated from
		// the argument, so the object returned by getConfiguration stays the same instance.
		this.configuration.update(configuration);
	}
	
	@Override
	public String toString(){
		// Prints only the serial number, the version and the server configuration; the scan folder
		// and the small-device flag are left out.
		return "ConfigData {" +
				"\n\tterminalSn: " + terminalSn +
				"\n\tversion: " + version +
				configuration.toString() +
				"\n}";
	}
}
