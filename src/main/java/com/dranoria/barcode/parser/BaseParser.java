/*
 * Holds what every price source shares: run states, config keys, and helpers over the remote
 * config's Data/Application map. Subclasses set primaryKey (and secondaryKey where used) in their
 * constructors and read query formats through getPrimaryValue or getSecondaryValue. Source and
 * recommendation weights are looked up by parser class name. pickRandomSource spreads requests
 * over an encrypted key list from a library's own config.
 */
package com.dranoria.barcode.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.tormerio.library.RemoteConfigManager;
import com.tormerio.library.VersionedLibrary;
import com.tormerio.remote.RemoteConfig;
import com.dranoria.commons.enums.BarcodeParserState;
import com.dranoria.commons.enums.BarcodeParserType;
import com.dranoria.commons.util.ScannerUtils;

/**
 * Base of the barcode price sources. BarcodeSearch creates one per APIs.plist entry, asks it for the
 * request URL and hands it the reply. Query formats (primaryKey, secondaryKey and other keys) and the
 * weights per parser class name are read from the remote config's Data/Application map.
 */
public abstract class BaseParser implements VersionedLibrary {

	/** Online and local run state; Unknown until BarcodeSearch starts a request. */
	public BarcodeParserState primaryResult = BarcodeParserState.HSBarcodeParserUnknown;
	/**
	 * Same states as primaryResult, for the local lookup.
	 */
	public BarcodeParserState secondaryResult = BarcodeParserState.HSBarcodeParserUnknown;

	protected String primaryKey;
	protected String secondaryKey;
	/** Name of the API key list in this library's remote config (RemoteConfigManager). */
	protected String sourceType;

	public BaseParser() {
	}

	public abstract String buildLookupUrl(String code, String countryCode, BarcodeParserType type);

	public abstract ArrayList parseResponse(String data, BarcodeParserType type);

	public abstract String getParserName();

	/**
	 * Expects the config to hold a Data map with an Application map inside it.
	 */
	protected static Map applicationConfig() {
		Map config = RemoteConfig.getInstance().getConfigData();
		return (Map) ((Map) config.get("Data")).get("Application");
	}

	protected String getConfigValue(String key) {
		return (String) applicationConfig().get(key);
	}

	/**
	 * Returns null until a subclass constructor sets primaryKey, as AmazonParser does with "s1".
	 */
	protected String getPrimaryValue() {
		return getConfigValue(primaryKey);
	}

	protected String getSecondaryValue() {
		return getConfigValue(secondaryKey);
	}

	/** The AES key of the request tokens; the tree's placeholder key, as AmazonSearchParser uses. */
	protected String getDecodedKey() {
		return "REPLACE_WITH_KEY";
	}

	/** One API key, picked at random from the encrypted list sourceType of the library's config. */
	protected String pickRandomSource(VersionedLibrary library) {
		Map config = RemoteConfigManager.getInstance().getConfig(library);
		if (config == null || config.get(sourceType) == null) {
			return null;
		}
		List keys = (List) config.get(sourceType);
		String key = (String) keys.get(new Random().nextInt(keys.size()));
		return ScannerUtils.aesDecrypt(key, getDecodedKey());
	}

	public int getSourceWeight(String parserClassName) {
		return weight("BarcodeSourceWeight", parserClassName);
	}

	public int getRecommendationWeight(String parserClassName) {
		return weight("BarcodeSourceRecommendationWeight", parserClassName);
	}

	/** The Integer under parserClassName in the config table tableKey, 0 when either is missing. */
	private static int weight(String tableKey, String parserClassName) {
		Map table = (Map) applicationConfig().get(tableKey);
		if (table == null || table.get(parserClassName) == null) {
			return 0;
		}
		return (Integer) table.get(parserClassName);
	}
}
