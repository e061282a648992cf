/*
 * Checks how a barcode search folds the offers its sources return into one product summary, and
 * when a round ends the search. Each test builds a fresh search through search(), which sets the
 * statics the search reads and empties its collections. It then feeds offers through
 * collectOnlineResult, implementSearch or onTimeout and checks the status and summary left behind.
 */
package com.dranoria.barcode.search;

import static org.junit.Assert.assertEquals;

import com.dranoria.commons.enums.SearchEngineStatus;
import com.dranoria.commons.util.ScannerUtils;
import com.tormerio.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/** How the offers of the sources are merged once every source has answered. */
@RunWith(RobolectricTestRunner.class)
public class MergeRulesTest {

	/**
	 * Builds one offer whose author is also its source, so offers with the same author are grouped
	 * under one key of onlineResults. The description is the title plus " text", which lets a test
	 * tell which offer named the product.
	 */
	static ProductInfo offer(String author, int sourceWeight, int qualityWeight, String title, float price) {
		ProductInfo p = new ProductInfo();
		p.setAuthor(author);
		p.setSource(author);
		p.setSourceWeight(sourceWeight);
		p.setQualityWeight(qualityWeight);
		p.setTitle(title);
		p.setDescription(title + " text");
		p.setPrice(price);
		return p;
	}

	/** A search of a US barcode on a US device, in its first round, before any source answered. */
	static BarcodeSearch search() {
		// The search reads the app context and the scanner's ready flag as statics, so they are
		// set before building; values left from an earlier test could change the path it takes.
		AppUtils.appContext = RuntimeEnvironment.getApplication();
		ScannerUtils.isReady = false;
		BarcodeSearch search = new BarcodeSearch();
		// No parsers and empty result maps, so every offer a test sees comes from its own calls.
		search.parsers = new ArrayList();
		search.onlineResults = new HashMap<>();
		search.localResults = new HashMap<>();
		search.product = new ProductSummary();
		search.status = SearchEngineStatus.HSSearchEngineStatusReady;
		search.firstRound = true;
		search.barcode = "885909950805";
		return search;
	}

	@Test
	public void eachSourceKeepsItsHighestWeightAndTheBestQualityNamesTheProduct() {
		BarcodeSearch search = search();

		ProductInfo heavy = offer("eBay", 2, 0, "Lamp (eBay)", 12f);
		// Two offers come from the same source with weights 1 and 2, and a third source has
		// quality weight 3 but the highest price.
		search.collectOnlineResult(new ArrayList(Arrays.asList(offer("eBay", 1, 0, "Lamp (eBay)", 9f), heavy,
				offer("Lamp Shop", 4, 3, "Lamp", 15f))), 1);

		// At least one offer collected moves the status to did-get-result.
		assertEquals(SearchEngineStatus.HSSearchEngineDidGetResult, search.status);
		assertEquals("Lamp / Lamp text / 885909950805", search.product.title + " / " + search.product.description + " / "
				+ search.product.barcode);
		// Per source only the highest-weight offer is kept, so the weight-1 offer is dropped, not
		// merged.
		assertEquals(Arrays.asList(heavy), search.onlineResults.get("eBay"));
		// The count is of sources kept after that, one offer each: two, not three.
		assertEquals(2, search.product.onelineCount);
	}

	@Test
	public void aRoundThatCannotGoOnSettlesTheSearch() {
		// no offer, and the barcode's country is the device's: no second round, so no result
		BarcodeSearch search = search();
		search.implementSearch(1);
		assertEquals(SearchEngineStatus.HSSearchEngineNoResult, search.status);

		// the time runs out in the second round with an offer in
		search = search();
		// Marking the search as past its first round leaves the timeout no further round to try,
		// so it settles with the offers already in.
		search.firstRound = false;
		search.onlineResults.put("eBay", new ArrayList<>(Arrays.asList(offer("eBay", 1, 0, "Lamp", 9f))));
		// The argument is the reason handed to onTimeout; one collected offer is enough to settle
		// as a result and name the product.
		search.onTimeout("connectionTimesout");
		assertEquals(SearchEngineStatus.HSSearchEngineDidGetResult, search.status);
		assertEquals("Lamp", search.product.title);
	}
}
