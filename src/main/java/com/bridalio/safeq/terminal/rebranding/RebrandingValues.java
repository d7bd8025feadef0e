/*
 * Maps the three placeholder keys to replacement text chosen by a Rebranding. Each call builds a
 * new HashMap, so callers may change the result without affecting later calls.
 */
package com.bridalio.safeq.terminal.rebranding;

import java.util.HashMap;
import java.util.Map;

public class RebrandingValues {

	public static final String PRODUCT_NAME_PLACEHOLDER = "PRODUCTNAME";
	public static final String PRODUCT_SHORTNAME_PLACEHOLDER = "PRODUCTSHORTNAME";
	public static final String COMPANY_NAME_PLACEHOLDER = "COMPANYNAME";

	@SuppressWarnings("rawtypes")
	public static Map getValues(Rebranding rebranding) {
		// Only NONE selects the first set; IPM and any other Rebranding, including ones made with
		// the public constructor, get the second set, and a null argument throws
		// NullPointerException.
		if (rebranding.equals(Rebranding.NONE)) {
			return getSafeQMap();
		} else {
			return getKMMap();
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static Map getSafeQMap() {
		Map safeq = new HashMap();
		safeq.put(PRODUCT_NAME_PLACEHOLDER, "BridaLio SafeQ");
		safeq.put(PRODUCT_SHORTNAME_PLACEHOLDER, "SafeQ");
		safeq.put(COMPANY_NAME_PLACEHOLDER, "Y Soft");
		return safeq;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private static Map getKMMap() {
		Map km = new HashMap();
		km.put(PRODUCT_NAME_PLACEHOLDER, "Dispatcher Paragon");
		km.put(PRODUCT_SHORTNAME_PLACEHOLDER, "Dispatcher Paragon");
		km.put(COMPANY_NAME_PLACEHOLDER, "Konica Minolta");
		return km;
	}
}
