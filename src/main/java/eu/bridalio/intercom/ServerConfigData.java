/*
 * Holds the terminal's server configuration as string pairs in a TreeMap, so serialization and
 * toString run in key order. A new instance starts with the mandatory and then the optional
 * default values. deserialize lays the parsed pairs over those defaults, so a key that is not sent
 * keeps its default. serialize fills a caller's array from the given index, one slot per entry,
 * and the typed getters parse the stored string on each call.
 */
package eu.bridalio.intercom;

import eu.bridalio.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The server configuration of the terminal: key/value pairs, starting from the {@link DefaultValues}.
 * In the serialized form each pair is one "key=value" string; a list value is joined by ','.
 */
public class ServerConfigData {

	private static final String LIST_SEPARATOR = ",";

	private final Map configuration = new TreeMap();

	public ServerConfigData() {
		configuration.putAll(DefaultValues.getMandatory());
		configuration.putAll(DefaultValues.getNotMandatory());
	}

	public ServerConfigData(ServerConfigData other) {
		configuration.putAll(other.configuration);
	}

	public static ServerConfigData deserialize(String[] data, int index) {
		ServerConfigData result = new ServerConfigData();
		for (int i = index; i < data.length; i++) {
			int separator = data[i].indexOf('=');
			// A separator above zero skips entries with no '=' or an empty key. Only the first '='
			// splits, so "a=b=c" stores key "a" with value "b=c".
			if (separator > 0) {
				result.add(data[i].substring(0, separator), data[i].substring(separator + 1));
			}
		}
		return result;
	}

	public void serialize(String[] data, int index) {
		Iterator entries = configuration.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			// The array needs a slot for every entry from index on; otherwise an
			// ArrayIndexOutOfBoundsException is thrown.
			data[index++] = entry.getKey() + "=" + entry.getValue();
		}
	}

	public Map getConfiguration() {
		return configuration;
	}

	public String getStringValue(String key) {
		return (String) configuration.get(key);
	}

	public int getIntValue(String key) {
		// A missing key passes null to parseInt, which throws NumberFormatException.
		return Integer.parseInt(getStringValue(key));
	}

	public boolean getBoolValue(String key) {
		// A missing key gives false, as does any value other than "true" in any letter case.
		return Boolean.valueOf(getStringValue(key)).booleanValue();
	}

	/**
	 * @return a new list of the values joined under the key
	 */
	public List getListValues(String key) {
		String value = getStringValue(key);
		return value == null ? new ArrayList() : new ArrayList(Arrays.asList(StringUtils.split(value, LIST_SEPARATOR)));
	}

	public void add(String key, String value) {
		configuration.put(key, value);
	}

	public void addListValues(String key, List values) {
		add(key, StringUtils.join(values, LIST_SEPARATOR));
	}

	public void update(ServerConfigData other) {
		configuration.putAll(other.configuration);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		Iterator entries = configuration.entrySet().iterator();
		while (entries.hasNext()) {
			Map.Entry entry = (Map.Entry) entries.next();
			sb.append("\n\t").append(entry.getKey()).append(": ").append(entry.getValue());
		}
		return sb.toString();
	}
}
