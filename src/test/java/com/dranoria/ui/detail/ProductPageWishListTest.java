/*
 * Looks up a product through the running activity against the stub server, then checks that it is
 * stored in barcode history and can be added to wish lists from its page's title sub-menu. Each
 * test starts with a running stub server and with no saved files or static state, through
 * HistoryJobsTest.firstStart. It ends with HistoryJobsTest.leave, which leaves no files or
 * application context behind.
 */
package com.dranoria.ui.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.ListView;

import com.ihandysoft.barcode.R;
import com.dranoria.MainActivity;
import com.dranoria.barcode.search.ProductSummary;
import com.dranoria.history.BarcodeHistory;
import com.dranoria.ui.history.HistoryJobsTest;
import com.dranoria.wishlist.WishlistManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** A looked-up product is kept in History and goes into a new and an existing wish list from its page. */
@RunWith(RobolectricTestRunner.class)
public class ProductPageWishListTest {

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		HistoryJobsTest.firstStart();
	}

	@After
	public void tearDown() {
		HistoryJobsTest.leave();
	}

	@Test
	public void aLookedUpProductGoesIntoANewAndAnExistingWishList() throws Exception {
		MainActivity activity = ProductLookupTest.start();
		String code = ProductLookupTest.lookUp(activity, ProductLookupTest.HEADPHONES).scanResult.getProduct().barcode;
		// After firstStart the lookup is the only history entry, so entry 0 has to be the
		// looked-up product.
		assertEquals(code, ((ProductSummary) BarcodeHistory.loadHistory().get(0)).barcode);

		HistoryJobsTest.subMenu(activity, "Add to New Wish List");
		HistoryJobsTest.press("OK", "Gifts");
		// The dialog names the new list Gifts, and it becomes wishlists entry 0 with the product
		// as its first item.
		assertEquals(code, WishlistManager.wishlists.get(0).items.get(0).barcode);

		// A list created directly in the manager is not yet in the menu, so the menu is rebuilt
		// and the looper idled before the sub-menu is searched for its item.
		WishlistManager.createWishlist("Office");
		activity.invalidateOptionsMenu();
		HistoryJobsTest.idle();
		HistoryJobsTest.subMenu(activity, "Add to Existing Wish List");
		// Choosing an existing list does not add at once; it first jumps to the wish-list page.
		assertSame(activity.wishListFragment, activity.fragJumpMgr.currentFragment());
		((ListView) activity.wishListFragment.getView().findViewById(R.id.wishlistview)).performItemClick(null, 2, 2);
		HistoryJobsTest.idle();
		// Position 2 reached Office, which is wishlists index 1, just as position 1 reaches index
		// 0 in HistoryJobsTest, so the rows run one ahead of the list indices.
		assertEquals(1, WishlistManager.wishlists.get(1).itemCount);
		// After the product is added, the app jumps back to the product page.
		assertSame(activity.productDetail_fragment, activity.fragJumpMgr.currentFragment());
	}
}
