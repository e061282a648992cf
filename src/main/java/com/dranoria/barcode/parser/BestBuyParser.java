/*
 * Builds lookup URLs for Best Buy online product searches and for nearby-store availability, then
 * turns each response into a result list. buildLookupUrl and parseResponse both branch on the
 * BarcodeParserType. The online type yields XML handled by BestBuyHandler; the local type yields a
 * JSON store list mapped to StoreInfo. URL patterns come from configuration values read through
 * BaseParser, with a fixed fallback when the preferred value is absent. register records the
 * launch, requests remote configuration for the BAK source type, then picks a source.
 */
package com.dranoria.barcode.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.tormerio.library.LibraryVersionControl;
import com.tormerio.library.RemoteConfigManager;
import com.tormerio.library.VersionedLibrary;
import com.tormerio.util.Logger;
import com.tormerio.util.PropertyList;
import com.dranoria.barcode.search.StoreInfo;
import com.dranoria.commons.enums.AvailabilityStatus;
import com.dranoria.commons.enums.BarcodeParserType;
import com.dranoria.commons.util.ScannerUtils;

public class BestBuyParser extends BaseParser implements VersionedLibrary {

    /**
     * Configuration key of the store-lookup URL pattern used by buildLocalUrl; the primary and
     * secondary keys set in the constructor serve the online lookup.
     */
    protected String storeKey = "s5";

    public BestBuyParser() {
        super();
        primaryKey = "s2";
        secondaryKey = "c2";
        sourceType = "BAK";
    }

    /**
     * With a primary value, the configured pattern is appended to the fixed host. Its placeholders
     * receive the UPC, "2", an AES token of "upc time" and "US", in that order. Otherwise the
     * secondary pattern receives the UPC and a source from pickRandomSource. Both results are
     * URL-encoded.
     */
    private String buildOnlineUrl(String upc, String countryCode) {
        String url;
        if (getPrimaryValue() != null) {
            String bestBuyUrl = String.format("%s%s", "http://barcode.scanapp.example", getPrimaryValue());
            // Seconds since the epoch narrowed to int, so the encrypted token changes every
            // second.
            String time = String.format("%d", ((int) (System.currentTimeMillis() / 1000)));
            bestBuyUrl = String.format(bestBuyUrl, upc, "2", ScannerUtils.aesEncrypt(String.format("%s %s", upc, time), getDecodedKey()), "US", "1");
            url = bestBuyUrl;
        } else {
            String bestBuyUrl = pickRandomSource(this);
            bestBuyUrl = String.format(getSecondaryValue(), upc, bestBuyUrl);
            url = bestBuyUrl;
        }
        return ScannerUtils.urlEncode(url, "UTF-8");
    }

    private void parseOnlineResponse(String data, ArrayList results) {
        Logger.logDebug("OUTPUT", "best buy data:" + data);
        InputSource input = new InputSource(new StringReader(data));

        BestBuyHandler handler = new BestBuyHandler(this, results);
        SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            // keep the parser from resolving external entities in the response
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            // features not supported by this parser
        }
        try {
            SAXParser sp = spf.newSAXParser();
            // The handler appends straight into results, so products completed before a parse
            // exception remain. Exceptions are only printed, and the caller gets whatever was
            // collected.
            sp.parse(input, handler);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String buildLocalUrl(String upc, String countryCode) {
        String url;
        if (getConfigValue(storeKey) != null) {
            String bestBuyUrl = String.format("%s%s", "http://barcode.scanapp.example", getConfigValue(storeKey));
            String time = String.format("%d", ((int) (System.currentTimeMillis() / 1000)));
            // The position comes from static fields on ScannerUtils, read at call time.
            double latNumber = ScannerUtils.latitude;
            double lngNumber = ScannerUtils.longitude;
            Logger.logDebug("OUTPUT","best buy:lat "+latNumber+" lng:"+lngNumber);
            // Locale.US keeps a dot as the decimal separator, and %f gives six decimals, so
            // latitude 40.5 becomes "40.500000" in both the token and the URL.
            String latAndLng = ScannerUtils.aesEncrypt(String.format(Locale.US, "%f %s %f", latNumber, time, lngNumber), getDecodedKey());
            bestBuyUrl = String.format(Locale.US, bestBuyUrl, upc, latNumber, lngNumber, "5", latAndLng, "1");
            url = bestBuyUrl;
        } else {
            // The fallback asks for stores within an area of 5 around the position that carry the
            // UPC. It authenticates with a key chosen by pickRandomSource.
            String bestBuyUrl = "http://api.remix.bestbuy.com/v1/stores(area(%f,%f,5))+products(upc=%s)?apiKey=%s&show=distance,name,address,city,region,postalCode,lat,lng,phone,products.inStoreAvailability&format=json";
            double latNumber = ScannerUtils.latitude;
            double lngNumber = ScannerUtils.longitude;
            Logger.logDebug("OUTPUT","best buy:lat "+latNumber+" lng:"+lngNumber);
            String key = pickRandomSource(this);
            url = String.format(Locale.US, bestBuyUrl, latNumber, lngNumber, upc, key);
        }
        String encodedUrl = ScannerUtils.urlEncode(url, "UTF-8");
        Logger.logDebug("OUTPUT","bestbuy url:"+encodedUrl);
        return encodedUrl;
    }

    private void parseLocalResponse(String data, ArrayList results) {
        JSONArray jsonArray = null;
        try {
            // A missing field, or a non-boolean availability value, ends the loop through
            // JSONException; stores added before that remain in results.
            jsonArray = new JSONObject(data).getJSONArray("stores");
            for (int i = 0; i < jsonArray.length(); i++) {
                StoreInfo info = new StoreInfo();
                info.setAddress(jsonArray.getJSONObject(i).getString("address"));
                // Coordinates and distance are read as strings and then parsed to float.
                info.setLat(Float.parseFloat(jsonArray.getJSONObject(i).getString("lat")));
                info.setLng(Float.parseFloat(jsonArray.getJSONObject(i).getString("lng")));
                // Parentheses are stripped from the phone number, so "(12) 34" becomes "12 34".
                info.setPhone(jsonArray.getJSONObject(i).getString("phone").replaceAll(
                        "\\u0028", "").replaceAll("\\u0029", ""));
                info.setDistance(Float.parseFloat(jsonArray.getJSONObject(i).getString("distance")));
                info.setSource("Best Buy");
                info.setOnlineTitle("Best Buy");

                // Availability is decided only by the first product entry of each store.
                if (jsonArray.getJSONObject(i).getJSONArray("products").getJSONObject(0)
                        .getBoolean("inStoreAvailability"))
                    info.setAvailability(AvailabilityStatus.available);
                else
                    info.setAvailability(AvailabilityStatus.notAvailable);

                results.add(info);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    @Override
    public int getVersion() {
        return 2;
    }

    @Override
    public String buildLookupUrl(String upc, String countryCode, BarcodeParserType type) {

        // The UPC is normalized by ScannerUtils.trimLeadingZeros with a target length of 12 before
        // either URL is built.
        upc = ScannerUtils.trimLeadingZeros(upc, 12);

        // Stays null for any type other than online or local; that null is logged and returned.
        String url = null;
        if (type == BarcodeParserType.HSBarcodeOnlineParser) {
            url = buildOnlineUrl(upc, countryCode);
        } else if (type == BarcodeParserType.HSBarcodeLocalParser) {
            url = buildLocalUrl(upc, countryCode);
            Logger.logDebug("OUTPUT","Bestbuy local url:" + url);
        }
        Logger.logDebug("OUTPUT", "parser URL: best buy" + url);

        return url;
    }

    @Override
    public ArrayList parseResponse(String data, BarcodeParserType type) {

        // Stays null for types other than online and local, so a null list comes back for them.
        ArrayList results = null;

        if (type == BarcodeParserType.HSBarcodeOnlineParser) {
            results = new ArrayList();
            parseOnlineResponse(data, results);
        } else if (type == BarcodeParserType.HSBarcodeLocalParser) {
            results = new ArrayList();
            parseLocalResponse(data, results);
        }
        return results;
    }

    @Override
    public String getName() {
        return "quickscan_bestbuyparser";
    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onDataChanged() {

    }


    @Override
    public String getParserName() {
        return "HSBarcodeBestBuyParser";
    }

    public void register() {
        /* register this Model with the LibraryVersionControl */
        LibraryVersionControl.getInstance().recordLaunch(this);
        // The asset file name follows sourceType, giving "BAK.plist". Its "Data" map is handed to
        // RemoteConfigManager together with the update address.
        String plistFileName = String.format("%s.plist", sourceType);
        Map<String, Object> map = PropertyList.loadAssetConfig(plistFileName);
        Map<String, Object> assetMap = (Map<String, Object>) map.get("Data");
        String remoteConfigUpdateAddress = "http://files.scanapp.example/barcode/client/BAK.pa";
        RemoteConfigManager.getInstance().requestConfig(this, remoteConfigUpdateAddress, assetMap);
        pickRandomSource(this);
    }

}
