/*
 * Lazily reads the country-to-chain table from its asset once and answers every later lookup from
 * that cached map.
 */
package com.dranoria.barcode.LocalStoreFormatter;

import java.util.ArrayList;
import java.util.Map;

import com.tormerio.util.PropertyList;

/**
 * The chains whose branches are looked up near the user, per country, read from the asset
 * LocalStoreFormatter.plist: country code to a list of {Name, MatchMethod (MatchType ordinal),
 * MatchWord, Restriction (comma list of Places types to leave out)}.
 */
public class LocalStoreFormatter {

	private static Map formatters;

	/**
	 * Synchronized so that threads racing on the first lookup parse the asset only once.
	 */
	private static synchronized Map formatters() {
		if (formatters == null) {
			formatters = PropertyList.loadAssetConfig("LocalStoreFormatter.plist");
		}
		return formatters;
	}

	public static boolean isLocalStoreSupported(String countryCode) {
		return countryCode != null && formatters().get(countryCode) != null;
	}

	/**
	 * Returns the cached list itself, so changes made by a caller alter the table. A country with
	 * no entry gets a new empty list.
	 */
	public static ArrayList getLocalStoreFomatterWithCountryCode(String countryCode) {
		ArrayList list = (ArrayList) formatters().get(countryCode);
		return list == null ? new ArrayList() : list;
	}
}
