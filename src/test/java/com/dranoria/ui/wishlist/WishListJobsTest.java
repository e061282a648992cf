/*
 * Exercises the wish list pages: creating, renaming and deleting lists through the action bar,
 * filling a list from the scan history and deleting its items. DataSaver.load after a restart
 * shows that the changes were stored. The list view has a header row at position 0 in normal mode,
 * so the adapter always counts one more row than WishlistManager.wishlists and the first list sits
 * at position 1. setUp starts the app on the wish list page, and tearDown leaves it.
 */
package com.dranoria.ui.wishlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.ihandysoft.barcode.R;
import com.dranoria.MainActivity;
import com.dranoria.commons.util.image.DataSaver;
import com.dranoria.ui.history.AddFromHistoryFragment;
import com.dranoria.ui.history.HistoryJobsTest;
import com.dranoria.wishlist.WishlistManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class WishListJobsTest {

	private MainActivity activity;

	@Before
	public void setUp() {
		HistoryJobsTest.firstStart();
		activity = HistoryJobsTest.start();
		activity.fragJumpMgr.jumpTo(activity.wishListFragment);
		HistoryJobsTest.idle();
	}

	@After
	public void tearDown() {
		HistoryJobsTest.leave();
	}

	private ListView lists() {
		return (ListView) activity.wishListFragment.getView().findViewById(R.id.wishlistview);
	}

	private void newList(String name) {
		// The add button opens a name dialog, and press("OK", name) fills that dialog and confirms
		// it.
		activity.wishListFragment.getView().findViewById(R.id.addnewwishlist).performClick();
		HistoryJobsTest.press("OK", name);
	}

	@Test
	public void anEmptyNameMakesNoList() {
		newList("");
		// An empty name creates nothing, so the manager stays empty and the adapter holds only the
		// header row.
		assertEquals(0, WishlistManager.wishlists.size());
		assertEquals(1, lists().getAdapter().getCount());
	}

	/** The titles of the buttons the action bar shows for the page as it is now, each with its icon. */
	private String menu() {
		// A new MenuBuilder is filled by the activity as it would be for the current page. Each
		// item is written as its title and the resource entry name of its icon, which the shadow
		// of the icon drawable provides.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			titles.append(i == 0 ? "" : ",").append(menu.getItem(i).getTitle()).append('=').append(activity.getResources()
					.getResourceEntryName(shadowOf(menu.getItem(i).getIcon()).getCreatedFromResId()));
		}
		return titles.toString();
	}

	@Test
	public void aListIsCreatedRenamedAndDeleted() {
		newList("Gifts");
		newList("Home");
		newList("Work");
		// Three lists plus the header row give 4.
		assertEquals(4, lists().getAdapter().getCount());
		// A long press at position 1 selects "Gifts" and enters select mode, where the menu offers
		// Delete and Rename. As the calls below show, item 1 is Delete and item 2 is Rename.
		lists().getOnItemLongClickListener().onItemLongClick(lists(), null, 1, 1);
		HistoryJobsTest.idle();
		assertEquals("Delete=navigationbar_delete_button,Rename=navigationbar_rewrite_button", menu());
		assertTrue(shadowOf(activity).clickMenuItem(2));
		HistoryJobsTest.press("OK", "Presents");
		// Done leaves select mode, so the next long press starts a new selection.
		activity.titleBar.view.findViewById(R.id.title_done_button).performClick();
		// In normal mode position 2 is the second list, "Home". The click that follows at position
		// 2 in select mode adds "Work", and with two rows selected only Delete is offered.
		lists().getOnItemLongClickListener().onItemLongClick(lists(), null, 2, 2);
		HistoryJobsTest.idle();
		// In select mode the list has no header row: position 2 is the third list.
		lists().performItemClick(null, 2, 2);
		assertEquals("Delete=navigationbar_delete_button", menu());
		assertTrue(shadowOf(activity).clickMenuItem(1));
		HistoryJobsTest.idle();
		// After the restart the stored data holds only "Presents", so both the rename and the
		// delete of the other two lists were saved.
		HistoryJobsTest.restart();
		DataSaver.load();
		assertEquals(1, WishlistManager.wishlists.size());
		assertEquals("Presents", WishlistManager.wishlists.get(0).name);
	}

	@Test
	public void aListIsOpenedFilledFromHistoryAndEmptied() {
		// Two history entries are made, with barcodes "1" and "2" and titles "One" and "Two".
		HistoryJobsTest.searched("1", "One");
		HistoryJobsTest.searched("2", "Two");
		newList("Gifts");
		lists().performItemClick(null, 1, 1);
		HistoryJobsTest.idle();
		WishListDetailFragment detail = (WishListDetailFragment) activity.fragJumpMgr.currentFragment();
		assertEquals("Gifts", detail.getPageName());
		ListView items = (ListView) detail.getView().findViewById(R.id.wishlist_second_detail);
		// Row 0 of the detail list holds the add-new-item button, so its view is built through the
		// adapter so that the button can be clicked.
		items.getAdapter().getView(0, null, items).findViewById(R.id.wishlist_second_add_new_item).performClick();
		HistoryJobsTest.idle();
		AddFromHistoryFragment add = (AddFromHistoryFragment) activity.fragJumpMgr.currentFragment();
		GridView grid = (GridView) add.getView().findViewById(R.id.addfrom_history_gridview);
		assertEquals(2, grid.getAdapter().getCount());
		// Row 1's view is built before the click, as a drawn row would be.
		grid.getAdapter().getView(1, null, grid);
		// Grid position 1 turns out to be "One", so the history grid lists the later search "Two"
		// first.
		grid.performItemClick(null, 1, 1);
		// Menu item 1 confirms the choice and returns to the same detail fragment, whose list then
		// shows the add row plus the new item.
		assertTrue(shadowOf(activity).clickMenuItem(1));
		HistoryJobsTest.idle();
		assertSame(detail, activity.fragJumpMgr.currentFragment());
		assertEquals("One", WishlistManager.wishlists.get(0).items.get(0).title);
		assertEquals(2, items.getAdapter().getCount());

		// A long press selects the one item, and menu item 1 deletes it; after the restart the
		// list is stored with no items.
		items.getOnItemLongClickListener().onItemLongClick(items, null, 1, 1);
		HistoryJobsTest.idle();
		assertTrue(shadowOf(activity).clickMenuItem(1));
		HistoryJobsTest.idle();
		HistoryJobsTest.restart();
		DataSaver.load();
		assertEquals(0, WishlistManager.wishlists.get(0).items.size());
	}

	@Test
	public void aListFurtherDownIsRenamed() {
		for (int i = 1; i <= 12; i++) {
			newList("List " + i);
		}
		// Rows that were never drawn have no selection entry.
		lists().getOnItemLongClickListener().onItemLongClick(lists(), null, 12, 12);
		HistoryJobsTest.idle();
		assertTrue(shadowOf(activity).clickMenuItem(2));
		HistoryJobsTest.press("OK", "Books");
		assertEquals("Books", WishlistManager.wishlists.get(11).name);
		assertEquals("List 1", WishlistManager.wishlists.get(0).name);
	}

	@Test
	public void aBarcodeMissingFromHistoryIsSkippedWhenAdding() {
		HistoryJobsTest.searched("1", "One");
		newList("Gifts");
		// "1" is in the history and "9" is not. Choosing the list at position 1 receives both, and
		// only the barcode found in the history becomes an item.
		activity.callWishListForAdd(new Vector<String>(Arrays.asList("1", "9")));
		HistoryJobsTest.idle();
		lists().performItemClick(null, 1, 1);
		HistoryJobsTest.idle();
		assertEquals(1, WishlistManager.wishlists.get(0).itemCount);
		assertEquals("One", WishlistManager.wishlists.get(0).items.get(0).title);
	}
}
