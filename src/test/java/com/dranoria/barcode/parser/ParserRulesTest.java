package com.dranoria.barcode.parser;

import static org.junit.Assert.assertEquals;

import com.dranoria.barcode.CountryLookup;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.barcode.search.StoreInfo;
import com.dranoria.commons.enums.BarcodeParserType;
import com.dranoria.commons.util.ScannerUtils;
import com.tormerio.remote.RemoteConfig;
import com.tormerio.session.AppStats;
import com.tormerio.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** Rules of the price sources' replies, the store filter and the barcode helpers. */
@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {

	@Before
	public void setUp() {
		AppUtils.appContext = RuntimeEnvironment.getApplication();
		AppStats.init();
		RemoteConfig.getInstance().loadConfig(null, "HSRemoteConfig.pa", null, 1, null);
	}

	@Test
	public void placesOfRestrictedTypesOrOtherNamesAreLeftOut() {
		ScannerUtils.latitude = 40.7128;
		ScannerUtils.longitude = -74.006;
		String json = "{\"results\":["
				+ place("Walgreens", "pharmacy") + "," + place("Walgreens Parking", "parking") + "," + place("CVS Pharmacy", "pharmacy")
				+ "]}";
		ArrayList<StoreInfo> stores = new GoogleLocalStoreParser().parseLocalStores(json, "Walgreens.com");
		assertEquals(1, stores.size());
		assertEquals("Walgreens Walgreens.com", stores.get(0).getSource() + " " + stores.get(0).getOnlineTitle());
	}

	private static String place(String name, String type) {
		return "{\"name\":\"" + name + "\",\"vicinity\":\"1 Main St\",\"reference\":\"r\",\"types\":[\"" + type
				+ "\",\"store\"],\"geometry\":{\"location\":{\"lat\":40.72,\"lng\":-74.01}}}";
	}

	@Test
	public void reviewPagesGiveCountAndStarsOrNoReview() {
		ReviewParser parser = new ReviewParser();
		assertEquals(Arrays.asList("1234", "4.5"), parser.parseReviews("<h1>Customer Reviews</h1><div>Customer Reviews"
				+ "<span>Lamp</span><span>(1,234)</span><span>4.5 out of 5 stars</span></div>"));
		assertEquals(Arrays.asList("No Review"), parser.parseReviews("<h1>Customer Reviews</h1>Customer Reviews"
				+ "<h1>Customer Reviews</h1>There are no customer reviews yet.<br />"));
		assertEquals(Arrays.asList("ReviewCouldNotParseError"), parser.parseReviews("<html>busy</html>"));
	}

	@Test
	public void anOfferPricedInWordsComesWithoutAPriceBesideTheOthers() {
		ArrayList offers = new PriceGrabberParser().parseResponse("<offers><title>Lamp</title><offer><price>See store</price>"
				+ "</offer><offer><price>$12.50</price></offer></offers>", BarcodeParserType.HSBarcodeOnlineParser);
		assertEquals(2, offers.size());
		assertEquals(0, ((ProductInfo) offers.get(0)).getPrice(), 0);
		assertEquals(12.5, ((ProductInfo) offers.get(1)).getPrice(), 0);
	}

	@Test
	public void barcodePrefixGivesCountryAndProductType() {
		assertEquals("DE", CountryLookup.getCountryCode("4006381333931"));
		assertEquals("US", CountryLookup.getCountryCode("885909950805"));
		assertEquals(null, CountryLookup.getCountryCode("123456"));
		assertEquals("Books", CountryLookup.getProductType("9780306406157"));
		assertEquals("Goods", CountryLookup.getProductType("4006381333931"));
	}
}
