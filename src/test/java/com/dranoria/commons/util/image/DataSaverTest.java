/*
 * Exercises how scan history, product history, wish lists, settings and cached search and deal
 * data are written to plist files and read back. setUp and tearDown go through the HistoryJobsTest
 * helpers. restart() sits between writes and reads, so the next initialize() or load() has to
 * rebuild the static lists from the saved files. The static collections in BarcodeHistory,
 * WishlistManager and HistoryManager are the shared state each step checks, and tests follow a
 * write, restart, reload order.
 */
package com.dranoria.commons.util.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tormerio.util.PropertyList;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.barcode.search.ProductSummary;
import com.dranoria.barcode.search.StoreInfo;
import com.dranoria.commons.enums.AvailabilityStatus;
import com.dranoria.commons.enums.ProductCondition;
import com.dranoria.deal.Deal;
import com.dranoria.history.BarcodeHistory;
import com.dranoria.history.ScanResult;
import com.dranoria.history2.HistoryManager;
import com.dranoria.ui.history.HistoryJobsTest;
import com.dranoria.wishlist.Wishlist;
import com.dranoria.wishlist.WishlistManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class DataSaverTest {

	@Before
	public void setUp() {
		// Each test starts from the clean first-launch state as HistoryJobsTest defines it, so no
		// file from another test is read.
		HistoryJobsTest.firstStart();
	}

	@After
	public void tearDown() {
		HistoryJobsTest.leave();
	}

	/**
	 * Used between a write and a read, so the values checked come from the reload.
	 */
	private static void restart() {
		HistoryJobsTest.restart();
	}

	private static ProductSummary product(String barcode, String title) {
		ProductSummary p = new ProductSummary();
		p.barcode = barcode;
		p.title = title;
		return p;
	}

	/**
	 * A text scan whose title equals its raw text, so later asserts can identify an entry by
	 * either field.
	 */
	private static ScanResult scan(String text) {
		ScanResult r = new ScanResult();
		r.rawText = text;
		r.title = text;
		r.category = "Text";
		return r;
	}

	@Test
	public void firstStartLoadsEmptyListsAndNoSettings() {
		// With nothing saved, initialize() must leave every list empty and settings null rather
		// than fail.
		DataSaver.initialize();
		assertEquals(0, BarcodeHistory.results.size());
		assertEquals(0, WishlistManager.wishlists.size());
		assertEquals(0, HistoryManager.items.size());
		assertEquals(0, BarcodeHistory.loadHistory().size());
		assertNull(DataSaver.GetSettings());
	}

	@Test
	public void productHistoryKeepsFieldsAndOneEntryPerBarcode() {
		BarcodeHistory.getInstance().saveHistory(product("0123", "Old"));
		BarcodeHistory.getInstance().saveHistory(product("0456", "Milk"));
		ProductSummary p = product("0123", "Tea");
		p.isFav = 1;
		p.localCount = 4;
		// The second save of barcode 0123 replaces the first, so two entries remain and index 0
		// holds 0123 with the newer title and counts.
		BarcodeHistory.getInstance().saveHistory(p);
		ArrayList history = BarcodeHistory.loadHistory();
		assertEquals(2, history.size());
		ProductSummary first = (ProductSummary) history.get(0);
		assertEquals("0123", first.barcode);
		assertEquals("Tea", first.title);
		assertEquals(1, first.isFav);
		assertEquals(4, first.localCount);
		// empty strings are written as empty plist strings and must come back as "", not null
		assertEquals("", first.description);
	}

	@Test
	public void restoredScanResultsGetDistinctIndexesSoDeletingOneKeepsTheOthers() {
		DataSaver.initialize();
		BarcodeHistory.addResult(scan("a"));
		BarcodeHistory.addResult(scan("b"));
		BarcodeHistory.addResult(scan("c"));
		// Adding "a" again keeps three entries. The reloaded order a, c, b fits newest first, with
		// the repeated scan moved to the top.
		BarcodeHistory.addResult(scan("a"));
		assertEquals(3, BarcodeHistory.results.size());
		restart();
		DataSaver.initialize();
		ArrayList results = BarcodeHistory.results;
		assertEquals(Arrays.asList("a", "c", "b"), Arrays.asList(((ScanResult) results.get(0)).title,
				((ScanResult) results.get(1)).title, ((ScanResult) results.get(2)).title));
		// Removes index 1, which is "c". Only "a" and "b" stay because each restored entry got its
		// own index, which leaves "b" at position 1.
		BarcodeHistory.removeResults(new Vector(Arrays.asList(1)));
		restart();
		DataSaver.initialize();
		assertEquals(2, BarcodeHistory.results.size());
		assertEquals("b", ((ScanResult) BarcodeHistory.results.get(1)).rawText);
	}

	@Test
	public void restoredWishListsKeepIdsItemsAndCountsAndNewListsGetFreshIds() {
		DataSaver.initialize();
		BarcodeHistory.getInstance().saveHistory(product("1", "One"));
		BarcodeHistory.getInstance().saveHistory(product("2", "Two"));
		WishlistManager.createWishlist("Old");
		WishlistManager.createWishlist("Gifts");
		WishlistManager.createWishlist("Home");
		// Three lists are created and index 0, "Old", is deleted, so list 0 is now "Gifts" and
		// receives products 1 and 2.
		WishlistManager.removeWishlists(new ArrayList(Arrays.asList(0)));
		WishlistManager.addProducts(0, new Vector(Arrays.asList("1", "2")));
		restart();
		DataSaver.load();
		Wishlist gifts = WishlistManager.wishlists.get(0);
		assertEquals("Gifts", gifts.name);
		assertEquals(2, gifts.itemCount);
		// The product added last is listed first in the restored list, and the item count is
		// restored with the items.
		assertEquals("Two", gifts.items.get(0).title);
		// ids 1 and 2 are restored: a new list must not take id 2 again, or deleting it deletes "Home"
		WishlistManager.createWishlist("Later");
		// The new "Later" list sits at index 2, so deleting index 2 must remove only it, leaving
		// Gifts then Home.
		WishlistManager.removeWishlists(new ArrayList(Arrays.asList(2)));
		assertEquals(2, WishlistManager.wishlists.size());
		assertEquals("Home", WishlistManager.wishlists.get(1).name);
		// load() keeps the lists it has, so pages holding a Wishlist keep editing the saved one
		DataSaver.load();
		assertTrue(gifts == WishlistManager.wishlists.get(0));
	}

	@Test
	public void searchCacheEntriesAndDealsSurviveAFile() {
		ProductInfo offer = new ProductInfo();
		offer.setTitle("Tea");
		// A string, a float, an enum and a boolean are set across the offer, store and deal, so
		// each kind of conversion makes the trip to the file and back.
		offer.setPrice(2.5f);
		offer.setCondition(ProductCondition.HSBarcodeProductConditionUsed);
		offer.setAuthor("Shop");
		StoreInfo store = new StoreInfo();
		store.setOnlineTitle("Corner");
		store.setAvailability(AvailabilityStatus.notAvailable);
		store.setLat(1.5f);
		Deal deal = new Deal();
		deal.dealID = "d1";
		deal.expDate = "01/02/2030";
		deal.imageLink = "http://x/y.png";
		deal.validate = true;
		Map cache = new HashMap();
		// listToMap returns a map keyed by the name passed in. Only that entry's value goes into
		// the cache map, so one file holds offers, stores and a deal under separate keys.
		cache.put("onlineResult", DataSaver.listToMap(new ArrayList(Arrays.asList(offer)), "onlineResult").get("onlineResult"));
		cache.put("localResult", DataSaver.listToMap(new ArrayList(Arrays.asList(store)), "localResult").get("localResult"));
		cache.put("deal", DataSaver.toMap(deal));
		PropertyList.savePlist(cache, "cache_test.plist");
		Map loaded = PropertyList.loadSavedConfig("cache_test.plist");

		ProductInfo offer2 = (ProductInfo) DataSaver.readList(loaded, "onlineResult").get(0);
		assertEquals("Tea", offer2.getTitle());
		assertEquals(2.5f, offer2.getPrice(), 0f);
		assertEquals(ProductCondition.HSBarcodeProductConditionUsed, offer2.getCondition());
		assertEquals("Shop", offer2.getAuthor());
		StoreInfo store2 = (StoreInfo) DataSaver.readList(loaded, "localResult").get(0);
		assertEquals("Corner", store2.getOnlineTitle());
		assertEquals(AvailabilityStatus.notAvailable, store2.getAvailability());
		assertEquals(1.5f, store2.getLat(), 0f);
		// A key absent from the file gives an empty list, not null, so callers can iterate without
		// a null check.
		assertEquals(0, DataSaver.readList(loaded, "missing").size());
		Deal deal2 = DataSaver.toDeal((Map) loaded.get("deal"));
		assertEquals("d1", deal2.dealID);
		assertEquals("01/02/2030", deal2.expDate);
		assertEquals("http://x/y.png", deal2.imageLink);
		assertTrue(deal2.validate);
		// A deal field never set before saving comes back as an empty string.
		assertEquals("", deal2.title);
	}

	@Test
	public void settingsMissingAKeyReadItAsOn() {
		Map saved = new HashMap();
		saved.put("sounds", false);
		// Only "sounds" is saved. GetSettings returns any key missing from the file, here
		// "vibrate", as true.
		DataSaver.saveSettings(saved);
		Map settings = DataSaver.GetSettings();
		assertEquals(false, settings.get("sounds"));
		assertEquals(true, settings.get("vibrate"));
	}

	@Test
	public void aMapThatCannotBeWrittenLeavesTheSavedFile() {
		Map saved = new HashMap();
		saved.put("title", "Tea");
		assertTrue(PropertyList.savePlist(saved, "cache_test.plist"));
		Map later = new HashMap(saved);
		// A Long under "time" is a value the test expects savePlist to refuse.
		later.put("time", 5L);

		assertFalse(PropertyList.savePlist(later, "cache_test.plist"));
		// The failed save returns false, and the file from the first save must still load
		// unchanged, so a refused map never replaces or truncates it.
		assertEquals(saved, PropertyList.loadSavedConfig("cache_test.plist"));
	}
}
