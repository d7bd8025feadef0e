/*
 * Stand-in for the Ricoh device platform (DSDK): a text of the panel. It resolves through a resource
 * bundle where the bundle holds it as a key, else it stays as written, and then takes its replacements.
 */
package jp.co.ricoh.dsdk.panel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

public class Text {

	private final String text;
	private final Map replacements = new LinkedHashMap();

	public Text(String text) {
		this.text = text;
	}

	public void addReplace(String pattern, String replacement) {
		replacements.put(pattern, replacement);
	}

	public String getText(ResourceBundle bundle) {
		String result = bundle != null && bundle.containsKey(text) ? bundle.getString(text) : text;
		for (Iterator i = replacements.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			result = result.replace((String) entry.getKey(), (String) entry.getValue());
		}
		return result;
	}
}
