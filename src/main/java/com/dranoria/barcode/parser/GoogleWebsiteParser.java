package com.dranoria.barcode.parser;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Base64;

import com.dranoria.barcode.CountryLookup;
import com.dranoria.ui.helper.BackgroundHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import com.tormerio.http.HttpClient;
import com.tormerio.http.RequestCallback;
import com.tormerio.remote.RemoteConfig;
import com.tormerio.remote.UrlLoader;
import com.tormerio.util.Logger;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.commons.enums.BarcodeParserType;
import com.dranoria.commons.enums.ImageParserMethod;
import com.dranoria.commons.enums.ProductCondition;
import com.dranoria.commons.util.ScannerUtils;

/**
 * Scrapes shopping result pages in two phases. First one request goes to CookieURL, then
 * NumOfParsedPage page requests carry the Set-Cookie headers from that response. Each page body is
 * parsed on its own thread, and the listener is told once, when no page request is pending and no
 * page is being parsed.
 */
public class GoogleWebsiteParser extends BaseParser implements RequestCallback {

	public ParserListener listener = null;

	final String cookieKey = "Cookie";
	String query;
	String country;
	int pageCount;
	HttpClient cookieRequest;
	boolean awaitingCookie;
	/**
	 * Guarded by its own monitor, because parse threads for different pages append to it
	 * concurrently. Once the page requests are sent, the same monitor guards pendingRequests,
	 * pendingBodies and parsingPages.
	 */
	private ArrayList results = new ArrayList();
	ArrayList pendingRequests = new ArrayList();
	String cookieBody = "";
	String pageText = "";
	final String contentKey = "Content";
	int requestId = 1;
	ArrayList pendingBodies = new ArrayList();
	/** Pages whose body is being parsed. */
	int parsingPages = 0;
	private Map responseHeaders;

	/**
	 * Parses one result page with element paths from remote config and merges its products into
	 * results. An empty body is skipped entirely, including the completion check; it is not counted
	 * in parsingPages.
	 */
	final void parseResults(String html) {

		if (!html.equals("")) {
			Map configMap = (Map) (RemoteConfig.getInstance().getConfigData().get("Data"));
			Map applicationMap = (Map) configMap.get("Application");
			Map googleMap = (Map) applicationMap.get("GoogleWebsiteConfig");
			Map parserMap = (Map) googleMap.get("GoogleWebsiteParser");
			String listElementKey = (String) parserMap.get("GoogleWebsiteListKey");
			String listElementContent = (String) parserMap.get("GoogleWebsiteListContent");
			Map imageParsedMap = GoogleParseUtils.parseImageMap(html);

			// With no list key or content configured, no product is extracted, but the completion
			// check below still runs.
			if (listElementKey.length() == 0 || listElementContent.length() == 0) {
			}
			else {

				Map parserPath = (Map) parserMap.get("GoogleWebsiteParserPath");
				HtmlCleaner cleaner = new HtmlCleaner();
				TagNode node = cleaner.clean(html);

				List elements = node.getElementListByAttValue(listElementKey, listElementContent, true, false);

				for (int j = 0; j < elements.size(); j++) {
					ProductInfo oneProduct = new ProductInfo();
					oneProduct.setTitle(GoogleParseUtils.extractByPath((TagNode) elements.get(j), (ArrayList) parserPath.get("titlePath")));

					oneProduct.setDescription(GoogleParseUtils.extractByPath((TagNode) elements.get(j), (ArrayList) parserPath.get("descriptionPath")));

					String productUrl = GoogleParseUtils.extractByPath((TagNode) elements.get(j), (ArrayList) parserPath.get("linkPath"));

					if (!productUrl.startsWith("http://www.")) {

						productUrl = productUrl.replace("&amp;", "&");
						productUrl = String.format("http://%s%s", CountryLookup.getDomain(country), productUrl);
					}
					oneProduct.setProductURL(productUrl);

					oneProduct.setSourceWeight(getSourceWeight("HSBarcodeGoogleWebsiteParser"));
					oneProduct.setRecommendationWeight(getRecommendationWeight("HSBarcodeGoogleWebsiteParser"));
					oneProduct.setQualityWeight(2);

					String price = GoogleParseUtils.extractByPath((TagNode) elements.get(j), (ArrayList) parserPath.get("pricePath"));
					oneProduct.setPrice(GoogleParseUtils.parsePrice(price.replace(",", "")));
					oneProduct.setCurrencyCode(GoogleParseUtils.currencyFor(country));

					String curString = GoogleParseUtils.extractByPath((TagNode) elements.get(j), (ArrayList) parserPath.get("conditionPath"));
					// The condition text shares a node with the price, so the price, as shown, is cut
					// out first. The remainder is compared with its leading space. Refurbished items
					// are dropped.
					curString = curString.replace(price, "");
					if (curString.equals(" used")) {
						oneProduct.setCondition(ProductCondition.HSBarcodeProductConditionUsed);
					}
					else if (curString.equals(" refurbished")) {
						continue;
					}
					else {
						oneProduct.setCondition(ProductCondition.HSBarcodeProductConditionBrandNew);
					}

					String citeString = GoogleParseUtils.extractByPath((TagNode) elements.get(j), (ArrayList) parserPath.get("citePath"));
					Logger.logDebug("OUTPUT", "cite init:" + citeString);

					// Each configured path names a node whose text is cut from the cite string;
					// CiteRemoveWord is then removed as well.
					ArrayList citeRemoveContent = (ArrayList) googleMap.get("CiteRemoveContent");
					for (int i = 0; i < citeRemoveContent.size(); i++) {
						ArrayList curRemoveContent = (ArrayList) citeRemoveContent.get(i);
						String replaceString = GoogleParseUtils.extractByPath((TagNode) elements.get(j), curRemoveContent);

						if (replaceString.length() > 0) {
							Logger.logDebug("OUTPUT", "cite replace:" + replaceString);
							citeString = citeString.replace(replaceString, "");
							Logger.logDebug("OUTPUT", "cite content:" + citeString);
						}
					}

					String citeRemoveWord = (String) googleMap.get("CiteRemoveWord");
					Logger.logDebug("OUTPUT", "citeRemoveWord:" + citeRemoveWord + "123");

					Logger.logDebug("OUTPUT", "cite::" + citeString);
					citeString = citeString.replace(citeRemoveWord, "");
					Logger.logDebug("OUTPUT", "cite::" + citeString);

					citeString = citeString.trim();
					// If any CiteErrorResultExpression matches, the cite string is not used as
					// author.
					ArrayList citeRegularExpressions = (ArrayList) googleMap.get("CiteErrorResultExpression");
					boolean isError = false;
					for (String citeRegularExpression : (ArrayList<String>) citeRegularExpressions) {

						Pattern p = Pattern.compile(citeRegularExpression, Pattern.CASE_INSENSITIVE);
						Matcher matcher = p.matcher(citeString);
						if (matcher.find()) {
							isError = true;
						}
					}
					if (!isError) {
						oneProduct.setAuthor(citeString);
					}

					oneProduct.setSource("Google");

					// With the hash method, the thumbnail is inline base64 looked up by image ID
					// in the map from parseImageMap. If no bitmap results, the encoded data is
					// stored as the image URL instead; an ID without data leaves both empty.
					if (((Integer) ((Map) googleMap.get("ImageParser")).get("Method")) == ImageParserMethod.SearchEngineGoogleImageParserMethodHash.ordinal()) {

						String imageID = GoogleParseUtils.extractByPath((TagNode) elements.get(j), (ArrayList) parserPath.get("imageIDPath"));
						String imagePreview = (String) imageParsedMap.get(imageID);
						try {
							byte[] bin = Base64.decode(imagePreview, Base64.DEFAULT);
							Bitmap curBitmap = BackgroundHelper.decodeBitmap(bin, 0, bin.length, BackgroundHelper.charCode(59), BackgroundHelper.charCode(59));
							oneProduct.setImage(curBitmap);
						}
						catch (Exception ex) {

							ex.printStackTrace();
						}

						if (oneProduct.getImage() == null) {
							imagePreview = imagePreview == null ? "" : ScannerUtils.urlEncode(imagePreview, "UTF-8");
							oneProduct.setImageURL(imagePreview);
						}

					}
					else {
						String imagePreview = GoogleParseUtils.extractByPath((TagNode) elements.get(j), (ArrayList) parserPath.get("imageLinkPath"));
						oneProduct.setImageURL(imagePreview);
					}

					// A product needs a non-empty title and author, and a title/author pair
					// already in results is not added again.
					synchronized (results) {
						if (oneProduct.getTitle().length() > 0 && oneProduct.getAuthor().length() > 0) {

							boolean duplicate = false;
							for (int i = 0; i < results.size(); i++) {
								duplicate |= ((ProductInfo) results.get(i)).getTitle().equals(oneProduct.getTitle()) && ((ProductInfo) results.get(i)).getAuthor().equals(oneProduct.getAuthor());
							}
							if (!duplicate) {

								results.add(oneProduct);
								Logger.logDebug("OUTPUT", "item title  " + oneProduct.getTitle());
								Logger.logDebug("OUTPUT", "item description " + oneProduct.getDescription());
								Logger.logDebug("OUTPUT", "item url  " + oneProduct.getProductURL());
								Logger.logDebug("OUTPUT", "item author " + oneProduct.getAuthor());
								Logger.logDebug("OUTPUT", "item price " + oneProduct.getPrice());
							}
						}
					}

				}

			}

			if (results.size() == 0) {
				Logger.logDebug("OUTPUT", "return count: 0, Google\u6252\u7f51\u9875\u6ca1\u6709\u7ed3\u679c\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01");
			}
			else {
				// The first number is pages answered so far: pageCount minus requests still
				// pending.
				Logger.logDebug("OUTPUT", "return count: " + (pageCount - pendingRequests.size()) + ", Google\u6252\u7f51\u9875\u7ed3\u679c\u6570\u91cf\u4e3a: " + results.size());
			}

			// Only the thread that finishes the last page reports completion: no request is
			// pending and no other page is being parsed. An empty final result also sends an
			// error report before onParsed.
			boolean lastPage;
			synchronized (results) {
				parsingPages--;
				lastPage = pendingRequests.size() == 0 && parsingPages == 0;
			}
			if (lastPage && listener != null) {
				if (results.size() == 0) {
					reportError();
				}
				listener.onParsed(this, requestId);
			}
		}

	}

	@Override
	public int getVersion() {

		return 2;
	}

	@Override
	public String buildLookupUrl(String code, String country, BarcodeParserType parserType) {

		return null;
	}

	@Override
	public ArrayList parseResponse(String html, BarcodeParserType parserType) {

		return null;
	}

	@Override
	public void onConnectionSuccess(HttpClient client) {

		Map configMap = (Map) (RemoteConfig.getInstance().getConfigData().get("Data"));
		Map applicationMap = (Map) configMap.get("Application");
		Map googleMap = (Map) applicationMap.get("GoogleWebsiteConfig");

		// The first successful callback belongs to the cookie request and fans out the page
		// requests. Start offsets step by 10; e.g. pageCount 3 gives 0, 10 and 20.
		if (awaitingCookie) {
			awaitingCookie = false;
			Logger.logDebug("OUTPUT", "Google Cookie received");

			String actualUrlString = (String) googleMap.get("ShoppingWebsiteURLString");

			for (int i = 0; i < pageCount * 10; i += 10) {

				String webUrl = String.format(actualUrlString, CountryLookup.getDomain(country), query, i);

				Logger.logDebug("OUTPUT", "sending request : " + webUrl);

				Handler handler = new Handler();
				HttpClient request = new HttpClient();

				// responseHeaders holds the headers from the latest onResponseReceived, which in
				// this branch is the cookie response.
				for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) responseHeaders.entrySet()) {
					if (entry.getKey() != null) {
						if (entry.getKey().equalsIgnoreCase("Set-Cookie")) {
							request.addHeader(cookieKey, entry.getValue());
						}
					}
				}
				request.addHeader("User-Agent", ScannerUtils.randomUserAgent());
				request.setFollowRedirects(true);
				request.setTimeout(60000);
				pendingRequests.add(request);
				// pendingBodies is filled in step with pendingRequests; onDataDownloaded appends
				// to the body's bytes at the matching index.
				pendingBodies.add(new ByteArrayOutputStream());
				request.execute(webUrl, handler, this);

				Logger.logDebug("OUTPUT", "request sent");
			}

		}
		else {

			Logger.logDebug("OUTPUT", "google web site parser parsing");
			String body = "";
			// The finished request and its body leave their lists before its parse starts, and the
			// parse is counted in their place, so no parse thread reports completion while a page
			// is still outstanding.
			synchronized (results) {
				for (int i = 0; i < pendingRequests.size(); i++) {
					if (client == pendingRequests.get(i)) {
						body = ((ByteArrayOutputStream) pendingBodies.remove(i)).toString();
						pendingRequests.remove(client);
						break;
					}
				}
				if (!body.equals("")) {
					parsingPages++;
				}
			}
			new Thread(new ParseTask(this, body)).start();
		}
	}

	@Override
	public void onRequestSent(HttpClient client, int requestId) {

	}

	@Override
	public void onResponseReceived(HttpClient client, int statusCode, String statusLine, Map headers) {

		Logger.logDebug("OUTPUT", "Google website parser onResponseReceived");
		this.responseHeaders = headers;
	}

	@Override
	public void onConnectionFail(HttpClient client, Exception exception) {

		// A failed cookie request fails the whole search. A failed page request is reported only
		// when no other page is pending or being parsed, as completion if earlier pages gave
		// results.
		if (client == cookieRequest) {
			Logger.logDebug("OUTPUT", "Fetch Cookie Failed");
			if (listener != null) {
				listener.onParseFailed(this, requestId);
			}
		}
		else {
			boolean lastPage;
			synchronized (results) {
				pendingBodies.remove(pendingRequests.indexOf(client));
				pendingRequests.remove(client);
				lastPage = pendingRequests.size() == 0 && parsingPages == 0;
			}
			if (lastPage) {
				Logger.logDebug("OUTPUT", "Google Web site parser connec fail," + exception.getMessage());
				exception.printStackTrace();
				if (listener != null && results.size() > 0) {
					listener.onParsed(this, requestId);
				}
				else if (listener != null) {
					listener.onParseFailed(this, requestId);
				}
			}
		}
	}

	@Override
	public void onDataDownloaded(HttpClient client, byte[] data) {

		// Chunks are appended per request as bytes, decoded together with the platform default
		// charset once the page is complete, so a character split between two chunks stays whole.
		if (client != cookieRequest) {
			for (int i = 0; i < pendingRequests.size(); i++) {

				if (pendingRequests.get(i) == client) {
					((ByteArrayOutputStream) pendingBodies.get(i)).write(data, 0, data.length);
					break;
				}
			}

		}
		else {
			cookieBody += new String(data);
		}
	}

	/**
	 * Resets state and sends the cookie request; page requests follow in onConnectionSuccess.
	 * requestId is passed back unchanged to the listener.
	 */
	public void startSearch(String searchCode, String country, Handler handler, int requestId) {

		this.requestId = requestId;
		searchCode = ScannerUtils.trimLeadingZeros(searchCode, 13);
		this.query = searchCode;
		this.country = country;
		Map configMap = (Map) (RemoteConfig.getInstance().getConfigData().get("Data"));
		Map applicationMap = (Map) configMap.get("Application");
		Map googleMap = (Map) applicationMap.get("GoogleWebsiteConfig");
		String webUrl = String.format((String) googleMap.get("CookieURL"), CountryLookup.getDomain(country), searchCode);
		Logger.logDebug("OUTPUT", "Google Website Cookie URL: " + webUrl);

		// NumOfParsedPage must be an Integer in the remote config, or this cast throws.
		pageCount = (Integer) googleMap.get("NumOfParsedPage");

		results.clear();
		pendingBodies.clear();
		pendingRequests.clear();
		cookieRequest = new HttpClient();

		cookieRequest.addHeader("User-Agent", ScannerUtils.randomUserAgent());
		cookieRequest.setFollowRedirects(true);
		cookieRequest.setTimeout(60000);
		awaitingCookie = true;
		cookieRequest.execute(webUrl, handler, this);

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

		return "HSBarcodeGoogleWebsiteParser";
	}

	@Override
	public void onTimeout() {

	}

	public ArrayList getResultList() {

		return results;
	}

	void reportError() {

		// Seconds since the epoch, truncated to int.
		String timeStamp = String.format("%d", (int) (System.currentTimeMillis() / 1000));
		String key = ScannerUtils.aesEncrypt(String.format("%s %s %s %s", ScannerUtils.getBundleIdentifier(), timeStamp, query, country), "ERROR_REPORT_KEY_PLACEHOLDER");
		String postUrl = String.format("http://reports.example/Barcode/error?q=%s&country=%s&key=%s", query, country, key);
		new UrlLoader().load(postUrl);
	}

	/**
	 * Cancels the cookie request and every pending page request, printing rather than rethrowing
	 * exceptions. Results collected so far are kept.
	 */
	public void cancel() {

		if (cookieRequest != null) {
			cookieRequest.cancel();
		}

		try {
			for (int i = 0; i < pendingRequests.size(); i++) {
				((HttpClient) (pendingRequests.get(i))).cancel();
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		Logger.logDebug("OUTPUT", "GoogleWebSiteParser canceled!" );
	}
}
