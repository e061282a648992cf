/*
 * Checks the product page reached through MainActivity.dealBarCode against a StubServer: a
 * catalogue product with its online offers, local stores and map, an unknown barcode, a lookup
 * that succeeds only on a second round with a different country parameter, a stopped server, and a
 * repeat lookup served from the cache. setUp starts the server and fakes a GPS fix, the location
 * permission and an installed Play services package; lookUp then starts a search and drives the
 * main looper through await until the page shows a result or a final status. Server request logs
 * back the checks on what was sent.
 */
package com.dranoria.ui.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranoria.MainActivity;
import com.dranoria.barcode.search.StoreInfo;
import com.dranoria.commons.enums.SearchEngineStatus;
import com.dranoria.ui.helper.FragmentJumpTarget;
import com.tormerio.util.AppUtils;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The product page, from MainActivity.dealBarCode to the offers, stores and map. */
@RunWith(RobolectricTestRunner.class)
public class ProductLookupTest {

	static final String HEADPHONES = "0885909950805";

	StubServer server;

	@Before
	public void setUp() throws Exception {
		// The returned server records requests, which the tests read through server.requests().
		server = StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// AppUtils reads the application context from this static field, so it is set before any
		// activity starts.
		AppUtils.appContext = app;
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.7128);
		here.setLongitude(-74.0060);
		// A fixed last known GPS position gives the local store search a location without waiting
		// for a fix.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Registering a package under the Play services name lets code that checks for its
		// presence, such as the map, run.
		shadowOf(app.getPackageManager()).installPackage(playServices);
	}

	@After
	public void restartServer() throws Exception {
		// serverStoppedShowsCannotConnect shuts the server down, so it is started again after
		// every test.
		StubServer.start();
	}

	static MainActivity start() {
		// setup takes the activity through create, start and resume, and the idle runs whatever
		// that posted.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Runs the main looper until done holds (the search runs on its own threads). */
	static void await(Callable<Boolean> done) throws Exception {
		// The 90-second limit is wall-clock time, since the search threads run in real time.
		long end = System.currentTimeMillis() + 90000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Thread.sleep gives the background threads real time, and SystemClock.sleep moves
			// Robolectric's simulated clock so delayed messages on the looper come due.
			Thread.sleep(50);
			SystemClock.sleep(50);
		}
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static ProductDetailFragment lookUp(MainActivity activity, String barcode) throws Exception {
		activity.dealBarCode(barcode);
		final ProductDetailFragment page = activity.productDetail_fragment;
		shadowOf(Looper.getMainLooper()).idle();
		// Because && binds tighter than ||, this is either a full result (results shown, offer
		// list set, store and review progress hidden) or a status text no longer starting with
		// Searching, which covers no match and connection errors.
		await(() -> page.resultScrollView.getVisibility() == View.VISIBLE && page.onlineList.getAdapter() != null
				&& page.localStoreProgress.getVisibility() == View.GONE && page.reviewProgress.getVisibility() == View.GONE
				|| !page.searchingStatusText.getText().toString().startsWith("Searching"));
		return page;
	}

	/** Waits until the page's lookup has ended, so that none of its replies reaches a later test. */
	public static void awaitLookupEnd(ProductDetailFragment page) throws Exception {
		await(() -> page.scanResult.status != null && page.scanResult.status != SearchEngineStatus.HSSearchEngineStatusReady
				&& page.scanResult.isQueryFinished("online") && page.scanResult.isQueryFinished("localStore"));
	}

	@Test
	public void catalogueBarcodeShowsProductOffersStoresAndMap() throws Exception {
		MainActivity activity = start();
		ProductDetailFragment page = lookUp(activity, HEADPHONES);
		View root = page.getView();

		assertEquals("Acme Wireless Headphones H2", text(root, com.ihandysoft.barcode.R.id.productTitle));
		assertEquals("Over-ear wireless headphones with 30 hours of battery life.",
				text(root, com.ihandysoft.barcode.R.id.txtDescription).replaceAll("\\s+", " ").trim());
		assertEquals("1234 review", text(root, com.ihandysoft.barcode.R.id.txtReview));
		assertEquals(4.5f, page.ratingBar.getRating(), 0.01f);
		// Seven online offers in all, the sum of the group counts on the ALL tab below: 3 + 2 + 1
		// + 1.
		assertEquals("7", text(root, com.ihandysoft.barcode.R.id.txtOnLineResCount));
		// Best Buy stock and the Places branches of the Walgreens.com seller arrive on their own
		await(() -> "4".equals(text(root, com.ihandysoft.barcode.R.id.txtLocalResCount)));
		await(() -> page.productImage.getVisibility() == View.VISIBLE);
		// Waits until the downloaded image, 64 pixels wide, has replaced any placeholder drawable.
		await(() -> page.productImage.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) page.productImage.getDrawable()).getBitmap().getWidth() == 64);

		// recommended: weight >= 2 (Amazon 3, Best Buy 2), highest first
		assertEquals(3, page.onlineList.getAdapter().getCount());
		assertEquals("Amazon", ((HashMap) page.onlineList.getAdapter().getItem(0)).get("TITLE"));

		// a recommended offer opens its page
		page.onlineList.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((FragmentJumpTarget) activity.fragJumpMgr.currentFragment()).url.contains("/Barcode/offer/amazon-h2"));
		activity.fragJumpMgr.popFragment();
		shadowOf(Looper.getMainLooper()).idle();

		// zoom popup of the image and description
		page.productImage.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProductDetailDialog && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();

		// the review page of the Amazon offer
		assertTrue(page.reviewButton.isEnabled());
		page.reviewButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The review button opens the review page for this barcode.
		assertTrue(((FragmentJumpTarget) activity.fragJumpMgr.currentFragment()).url.endsWith("/Barcode/reviews/" + HEADPHONES));
		activity.fragJumpMgr.popFragment();
		shadowOf(Looper.getMainLooper()).idle();

		// All online results: groups per source with counts and lowest prices in ALL / NEW / USED
		page.onlineResultButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		OnlineResultFragment online = (OnlineResultFragment) activity.fragJumpMgr.currentFragment();
		// NEW and USED split the seven offers as 1 + 1 + 1 = 3 and 2 + 1 + 1 = 4, and the lowest
		// ALL price of each source is the lower of its NEW and USED prices.
		assertEquals("[eBay 3 $39.90, Amazon 2 $55.00, Walgreens.com 1 $69.99, Best Buy 1 $77.99]", groups(online, 0));
		assertEquals("[eBay 1 $74.50, Best Buy 1 $77.99, Amazon 1 $79.99]", groups(online, 1));
		assertEquals("[eBay 2 $39.90, Amazon 1 $55.00, Walgreens.com 1 $69.99]", groups(online, 2));
		// a single-offer group opens that offer's page
		online.newList.performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((FragmentJumpTarget) activity.fragJumpMgr.currentFragment()).url.endsWith("/Barcode/offer/bestbuy-h2"));
		activity.fragJumpMgr.popFragment();
		shadowOf(Looper.getMainLooper()).idle();

		// Local stores: Best Buy stock and Walgreens branches, on the list and as map markers
		activity.fragJumpMgr.popFragment();
		shadowOf(Looper.getMainLooper()).idle();
		page.localStoreButton.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		LocalStoreFragment stores = (LocalStoreFragment) activity.fragJumpMgr.currentFragment();
		assertEquals(2, stores.listView.getExpandableListAdapter().getGroupCount());
		List<String> titles = new ArrayList<>();
		for (Marker m : stores.mapView.getMap().getMarkers()) {
			titles.add(m.getTitle());
		}
		// Sorting makes the check independent of the order in which markers were added.
		java.util.Collections.sort(titles);
		assertEquals("[1000 Market St, Springfield, 12 Main St, Springfield, 25 Harbor Rd, Riverton, 90 Elm Ave, Riverton]",
				titles.toString());
		// a marker opens the store's dialog
		((ViewGroup) stores.mapView.getChildAt(0)).getChildAt(0).performClick();
		assertTrue(StoreDetailDialog.current.isShowing());
		assertEquals(stores.mapView.getMap().getMarkers().get(0).getTitle(),
				((StoreInfo) stores.mapResults.get(0)).getAddress());
	}

	@Test
	public void unknownBarcodeShowsNoMatchingProduct() throws Exception {
		ProductDetailFragment page = lookUp(start(), "0123456789012");
		assertEquals("No matching product for", page.searchingStatusText.getText().toString());
		assertEquals(View.VISIBLE, page.barcodeText.getVisibility());
		assertEquals(View.GONE, page.resultScrollView.getVisibility());
		// the empty shopping scrape is reported
		await(() -> server.requests().toString().contains("reports.example/Barcode/error?q=123456789012&country=US"));
	}

	@Test
	public void nothingAtHomeSearchesTheBarcodesCountry() throws Exception {
		ProductDetailFragment page = lookUp(start(), "4006381333931");
		// the home round can show its "No matching product" before the barcode's country answers
		await(() -> page.resultScrollView.getVisibility() == View.VISIBLE && page.onlineList.getAdapter() != null
				&& page.localStoreProgress.getVisibility() == View.GONE && page.reviewProgress.getVisibility() == View.GONE);
		assertEquals("Classic Coffee Grinder KM1", page.productTitle.getText().toString());
		assertEquals("1", page.onlineResCountText.getText().toString());
		// The request log must show both the s=3 search and a request carrying the country
		// parameter DE.
		assertTrue(server.requests().toString().contains("s=3&k="));
		assertTrue(server.requests().toString().contains("&c=DE&"));
	}

	@Test
	public void serverStoppedShowsCannotConnect() throws Exception {
		MainActivity activity = start();
		// Shutting down after start lets the activity's startup requests succeed while the lookup
		// itself finds no server.
		StubServer.shutdown();
		ProductDetailFragment page = lookUp(activity, HEADPHONES);
		assertEquals("Cannot connect to network", page.searchingStatusText.getText().toString());
		assertEquals(View.GONE, page.barcodeText.getVisibility());
	}

	@Test
	public void secondLookupComesFromTheCache() throws Exception {
		MainActivity activity = start();
		ProductDetailFragment first = lookUp(activity, HEADPHONES);
		// the first lookup is done (and cached) once its stores and reviews are shown
		await(() -> "4".equals(first.localResCountText.getText().toString())
				&& "1234 review".equals(first.reviewText.getText().toString()));
		int queries = queries();
		ProductDetailFragment again = lookUp(activity, HEADPHONES);
		assertEquals("Acme Wireless Headphones H2", again.productTitle.getText().toString());
		assertEquals("1234 review", again.reviewText.getText().toString());
		assertEquals("7", again.onlineResCountText.getText().toString());
		assertEquals("4", again.localResCountText.getText().toString());
		// No new lookup request reached the server, so the second page was built from the cache.
		assertEquals(queries, queries());
	}

	int queries() {
		int n = 0;
		for (String r : server.requests()) {
			// && binds before ||, so image fetches under /Barcode/ are left out while shopping and
			// place search requests always count.
			if (r.contains("/Barcode/") && !r.contains("/images/") || r.contains("/shopping") || r.contains("place/search")) {
				n++;
			}
		}
		return n;
	}

	/** "source count lowestPrice" of each group of a tab, in the tab's order. */
	static String groups(OnlineResultFragment f, int tab) {
		List<String> out = new ArrayList<>();
		// groupsByTab holds one list per tab, 0 ALL, 1 NEW and 2 USED, each of maps with
		// sourceName, the offer list lst and lowestPrice.
		for (Object g : f.groupsByTab[tab]) {
			HashMap map = (HashMap) g;
			out.add(map.get("sourceName") + " " + ((ArrayList) map.get("lst")).size() + " " + map.get("lowestPrice"));
		}
		return out.toString();
	}
}
