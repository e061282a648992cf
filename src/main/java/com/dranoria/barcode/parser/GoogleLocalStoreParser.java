/*
 * Finds nearby physical branches of an online store through the Google Places search service,
 * while plain barcode lookups are handed to SearchUPCParser. buildLocalStoreUrl builds the Places
 * query from the store's normalized name and the location held in ScannerUtils. parseLocalStores
 * then keeps the results whose place types and names pass the country's local store formatter and
 * turns each into a StoreInfo. normalizeSiteName and toSiteAlias convert between the online site
 * name and the shorter name used in Places queries.
 */
package com.dranoria.barcode.parser;

import com.dranoria.barcode.LocalStoreFormatter.LocalStoreFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import com.tormerio.remote.RemoteConfig;
import com.tormerio.util.Logger;
import com.dranoria.barcode.search.StoreInfo;
import com.dranoria.commons.enums.AvailabilityStatus;
import com.dranoria.commons.enums.BarcodeParserType;
import com.dranoria.commons.enums.MatchType;
import com.dranoria.commons.util.ScannerUtils;

public class GoogleLocalStoreParser extends BaseParser {

	@Override
	public String buildLookupUrl(String code, String country, BarcodeParserType parserType) {

		String url = new SearchUPCParser().buildLookupUrl(code, country, parserType);
		Logger.logDebug("OUTPUT", "parser URL: Google Parser:" + url);
		return url;
	}

	@Override
	public ArrayList parseResponse(String html, BarcodeParserType parserType) {

		return new SearchUPCParser().parseResponse(html, parserType);
	}

	/**
	 * The online title is normalized before the lookup, so "Walgreens.com" is matched against
	 * formatter names as "Walgreens". Any exception stops the parse, and the stores added so far
	 * are returned.
	 */
	public ArrayList<StoreInfo> parseLocalStores(String jsonText, String onlineTitle) {

		ArrayList<StoreInfo> ret = new ArrayList<StoreInfo>();
		String title = normalizeSiteName(onlineTitle);

		try {
			JSONObject topObject = new JSONObject(jsonText);
			JSONArray jsonArray = topObject.getJSONArray("results");
			Logger.logDebug("OUTPUT", "json array size:" + jsonArray.length());

			ArrayList formatters = LocalStoreFormatter.getLocalStoreFomatterWithCountryCode(ScannerUtils.getCountryCode());
			Map map = new HashMap();
			String[] restrictedTypes = null;

			// Names are compared without regard to case. If several formatters match, the last one
			// supplies both the filter map and the restricted types.
			for (int i = 0; i < formatters.size(); i++) {

				Map curElement = (Map) formatters.get(i);
				String curString = normalizeSiteName((String) curElement.get("Name"));
				if (curString.toLowerCase().equals(title.toLowerCase()))
				{
					map = curElement;
					restrictedTypes = ((String) (map.get("Restriction"))).split(",");
				}
			}

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject childJSONObject = jsonArray.getJSONObject(i);
				JSONArray types = jsonArray.getJSONObject(i).getJSONArray("types");

				// A result is rejected if any of its types appears in the formatter's
				// comma-separated Restriction list; for example, "gas_station" in both lists gives
				// allowed = false.
				boolean allowed = true;

				for (int j = 0; j < restrictedTypes.length; j++) {
					for (int k = 0; k < types.length(); k++) {
						if (types.getString(k).equals(restrictedTypes[j])) {
							allowed = false;
							break;
						}
					}
				}

				if (allowed && matchesFilter(map, (String) childJSONObject.get("name"))) {
					ret.add(parseStore(childJSONObject, title));
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	@Override
	public int getVersion() {

		return 2;
	}

	@Override
	public String getName() {

		return "quickscan_amazaonss";
	}

	@Override
	public void onDataChanged() {

	}

	@Override
	public String getParserName() {

		return "HSBarcodeGoogleParser";
	}

	@Override
	public void onTimeout() {

	}

	/**
	 * Picks one entry of the remote config KeyList at random and decrypts it to get the Places
	 * key. For example, with three entries and nextInt returning 7, the index is 7 % 3 = 1.
	 */
	public String buildLocalStoreUrl(String onlineSource) {

		String siteName = normalizeSiteName(onlineSource);
		ArrayList keyList = (ArrayList) ((Map) ((Map) RemoteConfig.getInstance().getConfigData().get("Data")).get("Application")).get("KeyList");
		Random randomGenerator = new Random(System.currentTimeMillis());
		int randomIndex = randomGenerator.nextInt(10000) % keyList.size();
		String aesKeyWord = (String) keyList.get(randomIndex);
		aesKeyWord = ScannerUtils.aesDecrypt(aesKeyWord, getDecodedKey());
		// Locale.US keeps a '.' decimal separator in the coordinates, and radius is given in
		// meters.
		String postUrl = String.format(Locale.US,
				"https://maps.googleapis.com/maps/api/place/search/json?location=%f,%f&radius=40000&name=%s&sensor=true&key=%s",
				ScannerUtils.latitude, ScannerUtils.longitude, siteName, aesKeyWord);
		postUrl = ScannerUtils.urlEncode(postUrl, "UTF-8");
		// keep the API key out of the log
		String loggedUrl = aesKeyWord == null ? postUrl : postUrl.replace(aesKeyWord, "***");
		Logger.logDebug("OUTPUT", "Google Local Store URL: " + loggedUrl);
		return postUrl;
	}

	/**
	 * The title arrives normalized and is turned back into the online site alias stored as the
	 * online title. If a field is missing, the exception is caught and the partly filled StoreInfo
	 * is still returned.
	 */
	private StoreInfo parseStore(JSONObject childJSONObject, String title) {

		title = toSiteAlias(title);
		StoreInfo addStore = new StoreInfo();

		try {
			addStore.setLng((float) childJSONObject.getJSONObject("geometry").getJSONObject("location").getDouble("lng"));
			addStore.setLat((float) childJSONObject.getJSONObject("geometry").getJSONObject("location").getDouble("lat"));
			Logger.logDebug("OUTPUT", "google parser:lat" + addStore.getLat() + "," + addStore.getLng());
			Logger.logDebug("OUTPUT", "google parser current pos:lat" + (float) ScannerUtils.latitude + "," + (float) ScannerUtils.longitude);
			addStore.setSource(childJSONObject.getString("name"));
			addStore.setAddress(childJSONObject.getString("vicinity"));
			addStore.setAvailability(AvailabilityStatus.checkForAvailability);
			// Coordinates go in longitude, latitude order for both the current position and the
			// store.
			addStore.setDistance(ScannerUtils.distanceMiles((float) ScannerUtils.longitude, (float) ScannerUtils.latitude, addStore.getLng(), addStore.getLat()));
			addStore.setGooglePlaceReference(childJSONObject.getString("reference"));
			addStore.setOnlineTitle(title);
			Logger.logDebug("OUTPUT", "google parser pos" + addStore.getDistance());

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return addStore;
	}

	/**
	 * Inverse of normalizeSiteName; any name not listed is returned unchanged.
	 */
	private String toSiteAlias(String title) {

		if (title.equals("Walgreens")) {
			title = "Walgreens.com";
		}
		else if (title.equals("Toys R US")) {
			title = "toysrus.com";
		}
		else if (title.equals("Fry's")) {
			title = "Fry's Electronics";
		}
		else if (title.equals("Tesco")) {
			title = "Tesco.com";
		}
		else if (title.equals("ASDA")) {
			title = "ASDA.com";
		}
		else if (title.equals("Waterstone's")) {
			title = "Waterstone's.com";
		}
		else if (title.equals("toysrus")) {
			title = "toysrus.co.uk";
		}

		return title;
	}

	private String normalizeSiteName(String title) {

		if (title.equals("Walgreens.com")) {
			title = "Walgreens";
		}
		else if (title.equals("toysrus.com")) {
			title = "Toys R US";
		}
		else if (title.equals("Fry's Electronics")) {
			title = "Fry's";
		}
		else if (title.equals("Tesco.com")) {
			title = "Tesco";
		}
		else if (title.equals("ASDA.com")) {
			title = "ASDA";
		}
		else if (title.equals("Waterstone's.com")) {
			title = "Waterstone's";
		}
		else if (title.equals("toysrus.co.uk")) {
			title = "toysrus";
		}
		return title;
	}

	/**
	 * MatchMethod holds a MatchType ordinal. For prefixMatch with MatchWord "Best" the name "best
	 * buy" passes, and any method other than the three listed lets every name through.
	 */
	private boolean matchesFilter(Map filters, String name) {

		name = name.toLowerCase();

		if ((Integer) (filters.get("MatchMethod")) == MatchType.exactlyMatch.ordinal()) {
			if (!name.equals(((String) (filters.get("MatchWord"))).toLowerCase()))
				return false;
		}
		else if ((Integer) (filters.get("MatchMethod")) == MatchType.prefixMatch.ordinal()) {
			if (!name.startsWith(((String) (filters.get("MatchWord"))).toLowerCase()))
				return false;
		}
		else if ((Integer) (filters.get("MatchMethod")) == MatchType.suffixMatch.ordinal()) {
			if (!name.endsWith(((String) (filters.get("MatchWord"))).toLowerCase()))
				return false;
		}
		return true;
	}

}
