/*
 * Tests of the barcode parsers' rules. Each test feeds a hand-written reply straight into a parser
 * method and checks what it keeps, drops or converts. setUp runs before every test so each parser
 * finds the app context, AppStats and RemoteConfig loaded from HSRemoteConfig.pa. One test changes
 * a value in that loaded config and writes the old value back in finally. The last two tests drive
 * GoogleWebsiteParser's download callbacks by hand and then through StubServer, polling a listener
 * that the parser calls from another thread.
 */
package com.dranoria.barcode.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.dranoria.barcode.CountryLookup;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.barcode.search.StoreInfo;
import com.dranoria.commons.enums.BarcodeParserType;
import com.dranoria.commons.enums.ProductCondition;
import com.dranoria.commons.util.ScannerUtils;
import com.tormerio.http.HttpClient;
import com.tormerio.remote.RemoteConfig;
import com.tormerio.session.AppStats;
import com.tormerio.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.StubServer;

/** Rules of the price sources' replies, the store filter and the barcode helpers. */
@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {

	@Before
	public void setUp() {
		AppUtils.appContext = RuntimeEnvironment.getApplication();
		AppStats.init();
		// Loads the config from the named file.
		RemoteConfig.getInstance().loadConfig(null, "HSRemoteConfig.pa", null, 1, null);
	}

	@Test
	public void placesOfRestrictedTypesOrOtherNamesAreLeftOut() {
		// Parsers read the user's position from these static fields; tests that depend on it set
		// it again, since statics outlive a single test.
		ScannerUtils.latitude = 40.7128;
		ScannerUtils.longitude = -74.006;
		String json = "{\"results\":["
				+ place("Walgreens", "pharmacy") + "," + place("Walgreens Parking", "parking") + "," + place("CVS Pharmacy", "pharmacy")
				+ "]}";
		// Of the three places only the first is kept: the second has the right name but a parking
		// type, and the third has another name.
		ArrayList<StoreInfo> stores = new GoogleLocalStoreParser().parseLocalStores(json, "Walgreens.com");
		assertEquals(1, stores.size());
		// getSource gives the place's name and getOnlineTitle the name passed to the parser.
		assertEquals("Walgreens Walgreens.com", stores.get(0).getSource() + " " + stores.get(0).getOnlineTitle());
	}

	private static String place(String name, String type) {
		// Each place has the given type first and "store" second, at a spot near the coordinates
		// the test sets.
		return "{\"name\":\"" + name + "\",\"vicinity\":\"1 Main St\",\"reference\":\"r\",\"types\":[\"" + type
				+ "\",\"store\"],\"geometry\":{\"location\":{\"lat\":40.72,\"lng\":-74.01}}}";
	}

	@Test
	public void reviewPagesGiveCountAndStarsOrNoReview() {
		ReviewParser parser = new ReviewParser();
		// Three outcomes: a count with its comma dropped (1,234 becomes "1234") and the stars; a
		// single marker when the page says nothing has been posted yet; and an error marker when
		// the expected headings are missing.
		assertEquals(Arrays.asList("1234", "4.5"), parser.parseReviews("<h1>Customer Reviews</h1><div>Customer Reviews"
				+ "<span>Lamp</span><span>(1,234)</span><span>4.5 out of 5 stars</span></div>"));
		assertEquals(Arrays.asList("No Review"), parser.parseReviews("<h1>Customer Reviews</h1>Customer Reviews"
				+ "<h1>Customer Reviews</h1>There are no customer reviews yet.<br />"));
		assertEquals(Arrays.asList("ReviewCouldNotParseError"), parser.parseReviews("<html>busy</html>"));
	}

	@Test
	public void anOfferPricedInWordsComesWithoutAPriceBesideTheOthers() {
		// A price written in words gives an offer with price 0 instead of being dropped, and
		// $12.50 parses to 12.5.
		ArrayList offers = new PriceGrabberParser().parseResponse("<offers><title>Lamp</title><offer><price>See store</price>"
				+ "</offer><offer><price>$12.50</price></offer></offers>", BarcodeParserType.HSBarcodeOnlineParser);
		assertEquals(2, offers.size());
		assertEquals(0, ((ProductInfo) offers.get(0)).getPrice(), 0);
		assertEquals(12.5, ((ProductInfo) offers.get(1)).getPrice(), 0);
	}

	@Test
	public void barcodePrefixGivesCountryAndProductType() {
		// An unknown code gives null, and getProductType tells books apart from other goods.
		assertEquals("DE", CountryLookup.getCountryCode("4006381333931"));
		assertEquals("US", CountryLookup.getCountryCode("885909950805"));
		assertEquals(null, CountryLookup.getCountryCode("123456"));
		assertEquals("Books", CountryLookup.getProductType("9780306406157"));
		assertEquals("Goods", CountryLookup.getProductType("4006381333931"));
	}

	@Test
	public void storeSearchesWriteCoordinatesWithADotInAnyLocale() {
		ScannerUtils.latitude = 40.7128;
		ScannerUtils.longitude = -74.006;
		Locale locale = Locale.getDefault();
		// German writes decimals with a comma, yet both URLs must show the coordinates with six
		// decimals and a dot. finally restores the default locale so other tests keep theirs.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertTrue(new BestBuyParser().buildLookupUrl("885909950805", "US", BarcodeParserType.HSBarcodeLocalParser)
					.contains("&lat=40.712800&lng=-74.006000&"));
			assertTrue(new GoogleLocalStoreParser().buildLocalStoreUrl("Walgreens.com").contains("location=40.712800,-74.006000&"));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void anUnreadableFieldLosesNoOtherProduct() {
		ArrayList popular = new ProductXmlParser().parseProducts("<products><title>Popular</title><product><url>http://a</url>"
				+ "<image_large>http://a.png</image_large><title>Lamp</title><price qlty=\"New\">$5.99</price></product></products>");
		assertEquals(1, popular.size());
		assertEquals("Lamp $5.99", ((ProductInfo) popular.get(0)).getTitle() + " " + ((ProductInfo) popular.get(0)).getPriceString());

		String offer = "{\"productname\":\"Lamp\",\"storename\":\"Lamp Shop\",\"price\":\"%s\",\"currency\":\"USD\","
				+ "\"imageurl\":\"\",\"producturl\":\"\"}";
		// Two offers keyed "0" and "1"; the one with an empty price is left out, and the other
		// still parses to 9.99.
		ArrayList offers = new SearchUPCParser().parseResponse("{\"0\":" + String.format(offer, "9.99") + ",\"1\":"
				+ String.format(offer, "") + "}", BarcodeParserType.HSBarcodeOnlineParser);
		assertEquals(1, offers.size());
		assertEquals(9.99f, ((ProductInfo) offers.get(0)).getPrice(), 0.001f);
	}

	/** A shopping result item as the pages show it. */
	private static String shoppingItem(String seller, String price, String condition) {
		// Image, title link, description, a price span followed by a condition word, and the
		// seller after "from " with a rating span.
		return "<div class=\"product\"><img id=\"img0\" src=\"http://img/0.png\"><a class=\"title\" href=\"/shopping/product/1\">Lamp</a>"
				+ "<div class=\"desc\">A lamp</div><div class=\"condition\"><span class=\"price\">" + price + "</span>" + condition
				+ "</div><div class=\"seller\">from " + seller + "<span class=\"rating\">4 stars</span></div></div>";
	}

	@Test
	public void shoppingPriceWithAThousandsSeparatorKeepsItsConditionAndAnItemWithoutImageDataStays() {
		Map application = (Map) ((Map) RemoteConfig.getInstance().getConfigData().get("Data")).get("Application");
		Map imageParser = (Map) ((Map) application.get("GoogleWebsiteConfig")).get("ImageParser");
		// put returns the old Method value, which finally writes back so later tests see the
		// config unchanged.
		Object method = imageParser.put("Method", 1);
		try {
			GoogleWebsiteParser parser = new GoogleWebsiteParser();
			parser.country = "US";
			// $1,299.99 must parse to 1299.99, and the " used" after the price maps to the used
			// condition; the item stays in the list with an empty image URL.
			parser.parseResults("<html><body>" + shoppingItem("Lamp Shop", "$1,299.99", " used") + "</body></html>");
			ProductInfo item = (ProductInfo) parser.getResultList().get(0);
			assertEquals("Lamp Shop 1299.99 " + ProductCondition.HSBarcodeProductConditionUsed + " []",
					item.getAuthor() + " " + item.getPrice() + " " + item.getCondition() + " [" + item.getImageURL() + "]");
		} finally {
			imageParser.put("Method", method);
		}
	}

	@Test
	public void eachShoppingPageIsParsedOnceAndReportedTogether() throws Exception {
		GoogleWebsiteParser parser = new GoogleWebsiteParser();
		parser.country = "US";
		final List<String> told = Collections.synchronizedList(new ArrayList<String>());
		// Logs what each call sees, so an extra report or a failure report would show up in told.
		parser.listener = new ParserListener() {
			public void onParsed(GoogleWebsiteParser p, int requestId) {
				told.add("parsed " + p.getResultList().size());
			}

			public void onParseFailed(GoogleWebsiteParser p, int requestId) {
				told.add("failed");
			}
		};
		HttpClient first = new HttpClient(), second = new HttpClient(), third = new HttpClient();
		// Three requests with one body buffer each, in the same order.
		parser.pendingRequests.addAll(Arrays.asList(first, second, third));
		parser.pendingBodies.addAll(Arrays.asList(new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream()));
		// the pages answer out of order, the first in two chunks that split its shop's accented letter, and the third one times out
		byte[] page = ("<html><body>" + shoppingItem("Caf\u00e9 A", "$10.00", "")).getBytes();
		// split is one past the é's char index, used as a byte offset; everything before é is one
		// byte per char and é takes two bytes in UTF-8, so the first chunk ends after its first
		// byte.
		int split = new String(page).indexOf("\u00e9") + 1;
		parser.onDataDownloaded(first, Arrays.copyOfRange(page, 0, split));
		parser.onDataDownloaded(first, Arrays.copyOfRange(page, split, page.length));
		parser.onDataDownloaded(second, ("<html><body>" + shoppingItem("Shop B", "$12.00", "")).getBytes());
		// The first request completes before the second has all its data, and the third fails;
		// after all three have answered, a single onParsed is expected with both items.
		parser.onConnectionSuccess(first);
		parser.onDataDownloaded(second, "</body></html>".getBytes());
		parser.onConnectionSuccess(second);
		parser.onConnectionFail(third, new IOException("timed out"));

		// Waits up to 10 s for the first report, then 500 ms more so a second report would be
		// caught.
		long end = System.currentTimeMillis() + 10000;
		while (told.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Thread.sleep(500);
		assertEquals("[parsed 2]", told.toString());
		List<String> shops = new ArrayList<String>();
		for (Object item : parser.getResultList()) {
			shops.add(((ProductInfo) item).getAuthor());
		}
		// Sorted because the two pages' items may be added in either order; an intact "Café A"
		// shows the split bytes were joined before decoding.
		Collections.sort(shops);
		assertEquals("[Caf\u00e9 A, Shop B]", shops.toString());
	}

	@Test
	public void shoppingSearchDropsLeadingZerosAndCarriesTheSessionCookie() throws Exception {
		StubServer server = StubServer.start();
		GoogleWebsiteParser parser = new GoogleWebsiteParser();
		final List<String> told = Collections.synchronizedList(new ArrayList<String>());
		parser.listener = new ParserListener() {
			public void onParsed(GoogleWebsiteParser p, int requestId) {
				told.add("parsed");
			}

			public void onParseFailed(GoogleWebsiteParser p, int requestId) {
				told.add("failed");
			}
		};
		// The 14-digit code with two leading zeros must be queried as 0885909950805, one digit
		// shorter; the result comes back through the main-looper Handler under request 1.
		parser.startSearch("00885909950805", "US", new Handler(Looper.getMainLooper()), 1);
		long end = System.currentTimeMillis() + 30000;
		// The result is posted to the main looper, so the wait idles it as well as sleeping, for
		// up to 30 s.
		while (told.isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("[parsed]", told.toString());
		// The trailing space after start=0 keeps a longer start value from matching.
		assertTrue(server.requests().toString().contains("www.google.com/shopping/search?q=0885909950805&start=0 "));
		assertEquals(1, parser.getResultList().size());
		// One result, whose seller is the one on StubServer's page.
		assertEquals("Walgreens.com", ((ProductInfo) parser.getResultList().get(0)).getAuthor());
	}
}
