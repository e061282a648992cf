/*
 * Holds shared steps for the UI tests, which act on the app's static stores, BarcodeHistory,
 * WishlistManager and HistoryManager, through a Robolectric MainActivity. restart clears the
 * loaded statics and counters but keeps the saved files, so a later load reads from disk as a new
 * process would. firstStart also deletes those files, and leave also drops the application
 * context; setUp and tearDown use these, and other test classes call them too. Its own tests cover
 * history after a restart, opening entries, selecting and deleting, select all, and adding the
 * selection to wish lists.
 */
package com.dranoria.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;
import com.dranoria.barcode.search.ProductSummary;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.history.BarcodeHistory;
import com.dranoria.history.ScanResult;
import com.dranoria.history2.HistoryManager;
import com.dranoria.ui.detail.DetailMode;
import com.dranoria.ui.helper.ResultFragment;
import com.dranoria.wishlist.Wishlist;
import com.dranoria.wishlist.WishlistManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {

	/** A new process: nothing loaded, counters at their start; the files stay. */
	public static void restart() {
		// Set first, since the loads that follow a restart need an application context.
		AppUtils.appContext = RuntimeEnvironment.getApplication();
		// The nulled fields make the next access load again from the saved files.
		BarcodeHistory.results = null;
		WishlistManager.wishlists = null;
		HistoryManager.items = null;
		// Counters go back to zero so that IDs repeat across tests just as after a new start.
		ScanResult.counter = 0;
		Wishlist.nextId = 0;
	}

	/** A first start: no saved files either. */
	public static void firstStart() {
		restart();
		// Deletes only the top-level entries of the app's files directory.
		for (File f : RuntimeEnvironment.getApplication().getFilesDir().listFiles()) {
			f.delete();
		}
	}

	/** Leaves no files and, as in a new JVM, no application context for the next test. */
	public static void leave() {
		firstStart();
		AppUtils.appContext = null;
	}

	public static void idle() {
		// Unlike ResultFragmentTest.idle, this moves the looper clock 200 ms ahead, so tasks
		// posted with a short delay also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	public static MainActivity start() {
		// setup takes the activity through create, start and resume before the looper is idled.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	/** What a product search leaves behind. */
	public static void searched(String barcode, String title) {
		ProductSummary p = new ProductSummary();
		p.barcode = barcode;
		p.title = title;
		// Stored through the history singleton exactly as a finished product search would be.
		BarcodeHistory.getInstance().saveHistory(p);
	}

	static HistoryFragment openHistory(MainActivity activity) {
		activity.fragJumpMgr.jumpTo(activity.history_fragment);
		idle();
		return activity.history_fragment;
	}

	/** The dialog button labelled label (the pages put OK on either side). */
	public static void press(String label, String name) {
		// Uses the newest dialog Robolectric has seen, so the step that opens it must come just
		// before.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.Create_New_Wishlist)).setText(name);
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			Button b = dialog.getButton(which);
			// contentEquals is used because getText returns a CharSequence; a button that is not
			// in the dialog comes back null and is skipped.
			if (b != null && label.contentEquals(b.getText())) {
				b.performClick();
			}
		}
		idle();
	}

	public static void subMenu(MainActivity activity, String item) {
		// The sub-menu spinner sits in the title bar, so it is found from the window's decor view,
		// not from a fragment.
		Spinner more = (Spinner) activity.getWindow().getDecorView().findViewById(R.id.title_sub_menu);
		for (int i = 0; i < more.getCount(); i++) {
			if (item.equals(more.getItemAtPosition(i))) {
				// Selecting the entry fires the spinner's selection listener, and the idle below
				// lets the work it posts run.
				more.setSelection(i);
			}
		}
		idle();
	}

	static void longPress(GridView grid, int position) {
		// Calls the listener directly with a null view, using the position as the id.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
		idle();
	}

	/** History with the products One, Two and Three, the first long-pressed into select mode. */
	static HistoryFragment threeProductsInSelectMode(MainActivity activity) {
		searched("1", "One");
		searched("2", "Two");
		searched("3", "Three");
		HistoryFragment history = openHistory(activity);
		// Position 0 is Three, since the grid puts the newest first, as the wish-list test shows.
		longPress(history.barcodeGrid, 0);
		return history;
	}

	@Before
	public void setUp() {
		firstStart();
	}

	@After
	public void tearDown() {
		leave();
	}

	@Test
	public void scannedProductsAndQrCodesShowInHistoryAfterARestart() {
		ScannerUtils.hasScanResult = true;
		ScannerUtils.isQrCodeResult = true;
		// The QR text is waiting before the first start, so that start stores it in QR history.
		ScannerUtils.lastValue = "hello history";
		start();
		searched("0123", "Tea");
		// Files from the first run stay while the statics are cleared, so the second start must
		// read both grids from disk.
		restart();
		HistoryFragment history = openHistory(start());
		assertEquals(1, history.barcodeGrid.getAdapter().getCount());
		assertEquals("Tea", ((ProductSummary) history.barcodeGrid.getAdapter().getItem(0)).title);
		assertEquals(1, history.qrcodeGrid.getAdapter().getCount());
		assertEquals("hello history", ((ScanResult) history.qrcodeGrid.getAdapter().getItem(0)).rawText);
		// the QRCODE tab shows the second page, and a swipe moves the tabs along
		history.tabIndicator.setCurrentItem(1);
		// The tab indicator and the view pager are linked in both directions.
		assertEquals(1, history.viewPager.getCurrentItem());
		history.viewPager.setCurrentItem(0);
		assertTrue(((ViewGroup) history.tabIndicator.getChildAt(0)).getChildAt(0).isSelected());
	}

	@Test
	public void tappingAProductOrAQrCodeOpensItsPage() {
		ScannerUtils.hasScanResult = true;
		ScannerUtils.isQrCodeResult = true;
		ScannerUtils.lastValue = "TEL:555";
		MainActivity activity = start();
		searched("0123", "Tea");
		HistoryFragment history = openHistory(activity);
		history.barcodeGrid.performItemClick(null, 0, 0);
		idle();
		assertSame(activity.productDetail_fragment, activity.fragJumpMgr.currentFragment());
		// Opened from history, the product page is in History mode rather than Scan mode.
		assertEquals(DetailMode.History, activity.productDetail_fragment.detailMode);
		// history is reopened because the tap moved away from it.
		openHistory(activity).qrcodeGrid.performItemClick(null, 0, 0);
		idle();
		assertTrue(activity.fragJumpMgr.currentFragment() instanceof ResultFragment);
	}

	@Test
	public void selectedProductsAreDeleted() {
		MainActivity activity = start();
		HistoryFragment history = threeProductsInSelectMode(activity);
		history.barcodeGrid.performItemClick(null, 2, 2);
		// With Three (position 0) and One (position 2) selected, clicking menu item 1 deletes both
		// and leaves only Two.
		assertTrue(shadowOf(activity).clickMenuItem(1));
		idle();
		assertEquals(1, BarcodeHistory.loadHistory().size());
		assertEquals("Two", ((ProductSummary) BarcodeHistory.loadHistory().get(0)).title);
		assertEquals(1, history.barcodeGrid.getAdapter().getCount());
	}

	@Test
	public void selectAllAndDeselectAllKeepTheSelectedCount() {
		MainActivity activity = start();
		HistoryFragment history = threeProductsInSelectMode(activity);
		Spinner selectAll = (Spinner) activity.titleBar.view.findViewById(R.id.title_select_all);
		TextView count = (TextView) activity.titleBar.selectAllView;
		selectAll.setSelection(0);
		history.barcodeGrid.performItemClick(null, 1, 1);
		// After the long press one product is selected; a count of 2 after the click on position 1
		// shows the spinner choice had first selected all three.
		assertEquals("2 selected", count.getText().toString());
		selectAll.setSelection(0);
		selectAll.setSelection(0);
		// Two more choices of the same entry end with none selected, and the counter follows each
		// change.
		assertEquals("0 selected", count.getText().toString());
		history.barcodeGrid.performItemClick(null, 0, 0);
		assertEquals("1 selected", count.getText().toString());
	}

	@Test
	public void selectedProductsGoIntoANewAndAnExistingWishList() {
		MainActivity activity = start();
		searched("1", "One");
		searched("2", "Two");
		HistoryFragment history = openHistory(activity);
		// Two is newest, at position 0, so position 1 selects One, which is the only item of the
		// new list.
		longPress(history.barcodeGrid, 1);
		subMenu(activity, "Add to New Wish List");
		press("OK", "Gifts");
		assertEquals("Gifts", WishlistManager.wishlists.get(0).name);
		assertEquals(Arrays.asList("One"), Arrays.asList(WishlistManager.wishlists.get(0).items.get(0).title));

		// Long-pressing position 0 selects Two for the second list choice.
		longPress(history.barcodeGrid, 0);
		subMenu(activity, "Add to Existing Wish List");
		assertSame(activity.wishListFragment, activity.fragJumpMgr.currentFragment());
		ListView lists = (ListView) activity.wishListFragment.getView().findViewById(R.id.wishlistview);
		// Position 1 picks the single existing list, Gifts, at wishlists index 0.
		lists.performItemClick(null, 1, 1);
		idle();
		assertEquals(2, WishlistManager.wishlists.get(0).itemCount);
		// After the add, the app returns to history, where the selection was made.
		assertSame(history, activity.fragJumpMgr.currentFragment());
		restart();
		// After the restart, DataSaver.load reloads the wish lists from disk, showing that both
		// items were saved.
		com.dranoria.commons.util.image.DataSaver.load();
		assertEquals(2, WishlistManager.wishlists.get(0).items.size());
	}
}
