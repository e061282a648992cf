/*
 * Builds signed item-search request URLs and parses the XML replies into lists of
 * SearchResultItem. buildUrl takes a credential pair from remote config through getCredentials and
 * fills the query parameters. buildSignedUrl then sorts those parameters, signs them with
 * HMAC-SHA256 and picks the host by country. parseResults walks the reply with a pull parser and
 * collects the title, EAN, first medium image URL and page count of each Item. buildUrl returns
 * null until RemoteConfigManager holds a config for this parser, which load requests.
 */
package com.dranoria.search;

import android.util.Log;
import android.util.Xml;

import com.tormerio.library.LibraryVersionControl;
import com.tormerio.library.RemoteConfigManager;
import com.tormerio.library.VersionedLibrary;
import com.tormerio.remote.RemoteConfig;
import com.tormerio.util.PropertyList;
import com.dranoria.commons.util.ScannerUtils;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AmazonSearchParser extends SearchParser implements VersionedLibrary {

    /**
     * Replaced with a new list at the start of each parseResults call, so a list returned earlier
     * is left as it was.
     */
    public ArrayList results;
    /**
     * Maps a country code to a host suffix. It stays empty until buildUrl fills it, so before that
     * buildSignedUrl always falls back to com.
     */
    public Map domains;
    /**
     * T and Z are quoted literals, and formatTimestamp sets the GMT zone so that the trailing Z
     * holds.
     */
    public final String dateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public AmazonSearchParser(){
        domains = new HashMap();
    }

    /**
     * Values must already be encoded, because they are joined as given and the same string is both
     * signed and sent.
     */
    private String buildSignedUrl(Map parameters, String nonce, String countryID) {
        // Sorts by key with String.compareTo, so uppercase letters come before lowercase:
        // AWSAccessKeyId precedes AssociateTag because 'W' comes before 's'.
        final List paramsArray = new ArrayList(parameters.entrySet());
        Collections.sort(paramsArray, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareEntries((Map.Entry) o1, (Map.Entry) o2);
            }

            private int compareEntries(Map.Entry e1, Map.Entry e2) {
                return ((String) e1.getKey()).compareTo((String) e2.getKey());
            }
        });
        // Joins the pairs as key=value with & between them and none before the first, for example
        // A=1&B=2.
        String urlParams = "";
        for (int i = 0; i < paramsArray.size(); i++) {
            if (i > 0)
                urlParams += "&";
            urlParams += String.format("%s=%s", ((Map.Entry) paramsArray.get(i)).getKey(),
                    ((Map.Entry) paramsArray.get(i)).getValue());
        }
        // Unknown or null country codes fall back to com, so "GB" gives co.uk and "IT" gives com.
        String domain = (String) domains.get(countryID);
        if (domain == null) {
            domain = "com";
        }
        // The signed string is the method, host and path, each followed by a newline, then the
        // sorted query.
        String askString = String.format("GET\necs.amazonaws.%s\n/onca/xml\n",domain);
        String hmacSha256String = String.format("%s%s", askString, urlParams);
        // nonce, the second credential part, is the HMAC key, and the signature is passed through
        // encode before it is appended.
        String hmacSha256 = ScannerUtils.hmacSha256(hmacSha256String, nonce);
        return String.format("https://ecs.amazonaws.%s/onca/xml?%s&Signature=%s", domain, urlParams, encode(hmacSha256));
    }

    /**
     * Formats the current time with dateFormat in GMT, using a new SimpleDateFormat on each call.
     */
    private String formatTimestamp() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleFormat = new SimpleDateFormat(dateFormat);
        simpleFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        return simpleFormat.format(calendar.getTime());
    }

    @Override
    public int getVersion() {
        return 2;
    }

    @Override
    public String buildUrl(String searchterm, String countryID, int offset) {
        // Keywords is the only parameter encoded with ScannerUtils.urlEncode; the other parameters
        // use encode.
        String encodedSearchTerm = ScannerUtils.urlEncode(searchterm,"UTF-8");
        String AmazonCred = getCredentials();
        String AID;
        String NONCE;
        // Without credentials no URL is built and null is returned, which SearchManager.search
        // reports as false.
        if (AmazonCred != null) {
            String[] parts = AmazonCred.split(" ");
            // The decrypted credential must have exactly two space-separated parts. Otherwise both
            // parts become empty strings and the URL is still built.
            if(parts.length==2) {
                AID = parts[0];
                NONCE = parts[1];
            }
            else{
                AID = "";
                NONCE = "";
            }
            // Must run before buildSignedUrl, which reads domains to choose the host.
            domains = getRegionDomains();
            String urlString;
            Map amazonParam = new HashMap();
            amazonParam.put("Service","AWSECommerceService");
            amazonParam.put("AWSAccessKeyId",AID);
            amazonParam.put("Operation", "ItemSearch");
            amazonParam.put("SearchIndex","All");
            // offset is used directly as the page number, so 3 gives ItemPage=3.
            amazonParam.put("ItemPage", String.format("%d",offset));
            amazonParam.put("Keywords", encodedSearchTerm);
            amazonParam.put("ResponseGroup", encode("Medium,Offers"));
            amazonParam.put("Version", encode("2011-08-01"));
            // encode turns the timestamp's colons into %3A, so 12:30:00 becomes 12%3A30%3A00.
            amazonParam.put("Timestamp",encode(formatTimestamp()));
            amazonParam.put("IncludeReviewsSummary", encode("True"));
            // The tag is read from the shared RemoteConfig under Data, then Application, then
            // AmazonTag, and each level must be present.
            Map dataMap = RemoteConfig.getInstance().getConfigData();
            Map titleSearchAppMap = (Map) dataMap.get("Data");
            Map titleSearchiHSAppMap = (Map) titleSearchAppMap.get("Application");
            String associateTag = (String)titleSearchiHSAppMap.get("AmazonTag");
            amazonParam.put("AssociateTag",associateTag);
            urlString = buildSignedUrl(amazonParam,NONCE,countryID);
            Map extraInfos = new HashMap();
            extraInfos.put("From","Amazon");
            Log.d("DDD","The amazon search url is ready");
            return urlString;
        }
        return null;
    }

    @Override
    public ArrayList parseResults(String resultString) {
        String title = null;
        String ean = null;
        String totalPages = null;
        String smallImageUrl = null;
        String image = null;

        SearchResultItem currentItem = null;


        // Variables declared outside the loop carry state across events. title, ean and
        // smallImageUrl are cleared after each Item, but totalPages is not, so the last TotalPages
        // value read applies to later items.
        XmlPullParser parser = Xml.newPullParser();
        // Starting at START_DOCUMENT, the list is still created if setInput fails, and the call
        // then returns it empty.
        int eventType = XmlPullParser.START_DOCUMENT;
        try {
            parser.setInput(new StringReader(resultString));

            eventType = parser.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        // An error from next() ends the loop, and the items completed before the error are still
        // returned.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = null;
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    results = new ArrayList();
                    break;
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    // An Item start begins a new result and clears the image flag, so a URL is
                    // captured only after a MediumImage inside this item.
                    if (name.equals("Item")) {
                        currentItem = new SearchResultItem();
                        image = null;
                    } else if (name.equals("TotalPages")) {
                        totalPages = "";
                    }
                    if (name.equals("MediumImage")) {
                        image = "MediumImage";
                    }
                    // nextText leaves the parser on the element's end tag, which next() then
                    // skips, so these elements never reach the END_TAG case.
                    if (name.equals("TotalPages")) {
                        try {
                            totalPages = parser.nextText();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Each Title or EAN start tag overwrites the stored value, so the last one
                    // inside an Item is kept.
                    if (name.equals("Title")) {
                        title = "";
                        try {
                            title = parser.nextText();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (name.equals("EAN")) {
                        ean = "";
                        try {
                            ean = parser.nextText();
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // A URL tag is read only while the MediumImage flag is set, so URLs of other
                    // image sizes are ignored.
                    if (image != null && image.equals("MediumImage")) {
                        if (name.equals("URL")) {
                            String url = "";
                            try {
                                url = parser.nextText();
                            } catch (XmlPullParserException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // the first image URL of an item is kept
                            if (smallImageUrl == null) {
                                smallImageUrl = url;
                            }
                            // Clearing the flag after one URL means any further URL tags in the
                            // same MediumImage are skipped.
                            image = null;
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    if (name.equals("MediumImage")) {
                        image = null;
                    }
                    if (name.equals("Item")) {
                        currentItem.title = title;
                        currentItem.imageLink = smallImageUrl;
                        currentItem.ean = ean;
                        // find looks for a digit anywhere, so "5" gives totalPages 5 and an empty
                        // string gives 0.
                        Pattern pat = Pattern.compile("[0-9]+?");
                        boolean isNum = pat.matcher(totalPages).find();
                        if (!isNum) {
                            currentItem.totalPages = 0;
                        } else {
                            currentItem.totalPages = Integer.parseInt(totalPages);
                        }

                        // Items without a non-empty title and a non-empty EAN are dropped; for
                        // example, an Item with only a Title is not added.
                        if (currentItem.title != null && currentItem.ean != null && currentItem.title.length() > 0 && currentItem.ean.length() > 0) {
                            results.add(currentItem);
                        }

                        title = null;
                        ean = null;
                        smallImageUrl = null;
                        currentItem = null;
                    }
                    break;
                default:
                    break;
            }

            try {
                eventType = parser.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                break;
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }


        // Returns an empty list, not null, when the reply has no complete Item with both a title
        // and an EAN.
        return results;
    }

    @Override
    public String getName() {
        return "quickscan_amazaonss";
    }

    /**
     * Percent-encodes each of the 18 reserved characters listed below wherever it occurs, so
     * "Medium,Offers" becomes Medium%2COffers. Percent signs and spaces are left unchanged.
     */
    public String encode(String arg) {
        String[] br_search = new String[18];
        String[] br_replace = new String[18];
        br_search[0] = ";";
        br_search[1] = "/";
        br_search[2] = "?";
        br_search[3] = ":";
        br_search[4] = "@";
        br_search[5] = "&";
        br_search[6] = "=";
        br_search[7] = "+";
        br_search[8] = "$";
        br_search[9] = ",";
        br_search[10] = "[";
        br_search[11] = "]";
        br_search[12] = "#";
        br_search[13] = "!";
        br_search[14] = "'";
        br_search[15] = "(";
        br_search[16] = ")";
        br_search[17] = "*";
        br_replace[0] = "%3B";
        br_replace[1] = "%2F";
        br_replace[2] = "%3F";
        br_replace[3] = "%3A";
        br_replace[4] = "%40";
        br_replace[5] = "%26";
        br_replace[6] = "%3D";
        br_replace[7] = "%2B";
        br_replace[8] = "%24";
        br_replace[9] = "%2C";
        br_replace[10] = "%5B";
        br_replace[11] = "%5D";
        br_replace[12] = "%23";
        br_replace[13] = "%21";
        br_replace[14] = "%27";
        br_replace[15] = "%28";
        br_replace[16] = "%29";
        br_replace[17] = "%2A";
        // No replacement contains a searched character, so the order of the replacements does not
        // change the result.
        for (int i = 0; i < br_search.length; i++)
            arg = arg.replace(br_search[i], br_replace[i]);
        return arg;
    }


    @Override
    public void onTimeout() {

    }

    @Override
    public void onDataChanged() {

    }

    @Override
    public void load() {

        //Init version control
        LibraryVersionControl.getInstance().recordLaunch(this);
        //Setup local config
        Map localConfig = PropertyList.loadAssetConfig("AAKTitlePro.plist");
        // The asset plist must have a Data entry, and that map is passed along with the remote
        // config request for this parser.
        Map localConfigData = (Map) localConfig.get("Data");
        RemoteConfigManager.getInstance().requestConfig(this,"https://config.example/barcode/android/client/AAK.pa",localConfigData);

    }

    /**
     * Returns null while there is no config manager or no config for this parser yet. Otherwise it
     * decrypts one entry of the AAK list, chosen at random.
     */
    public String getCredentials(){
        String decrypedCredential = null;
        if(RemoteConfigManager.getInstance() == null || RemoteConfigManager.getInstance().getConfig(this) == null) {
            return null;
        }
        Map configMap = RemoteConfigManager.getInstance().getConfig(this);
        ArrayList credentialList = (ArrayList)configMap.get("AAK");
        // Yields an index from 0 to size-1; for example, a draw of 7421 with three entries gives
        // 7421 % 3 = 2.
        int index = new Random(System.currentTimeMillis()).nextInt(10000) % credentialList.size();
        // buildUrl splits the decrypted result on a space into its two parts.
        decrypedCredential = ScannerUtils.aesDecrypt((String)credentialList.get(index), "REPLACE_WITH_KEY");
        return decrypedCredential;
    }

    /**
     * Builds a new six-country map from country code to host suffix on each call.
     */
    public Map getRegionDomains(){
        Map domains = new HashMap();
        domains.put("US","com");
        domains.put("GB","co.uk");
        domains.put("JP","jp");
        domains.put("CA","ca");
        domains.put("FR","fr");
        domains.put("DE","de");
        return domains;
    }




}
