/*
 * Robolectric tests of how MainActivity navigates between its pages: the fragment fragJumpMgr
 * holds after start, after a notification intent, after drawer clicks, and after the title bar's
 * search and back actions, plus the first-run mask. Each test builds a fresh activity and idles
 * the main looper, so fragment changes posted there have happened before
 * fragJumpMgr.currentFragment() is checked. frames() draws the window while the clock moves, which
 * is what carries the drawer's slide to its end. RecordingPage logs every callback that the title
 * bar and options menu make on a pushed page, so one test can check the order of the whole page
 * protocol.
 */
package com.dranoria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tormerio.remote.RemoteConfig;
import com.tormerio.util.MarketLauncher;
import com.dranoria.commons.util.ScannerUtils;
import com.tormerio.push.BaseFragment;
import com.dranoria.ui.helper.FragmentJumpTarget;
import com.dranoria.zxingscan.camera.ScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * setup() runs create, start and resume, and the idle runs what they posted; unlike
	 * AppRun.start, this neither starts StubServer nor waits for background loads.
	 */
	private static MainActivity start() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** The frames the host draws for half a second, which run the drawer's slide. */
	private static void frames(MainActivity activity) {
		// One bitmap of the window's laid-out size is reused for all 30 draws; each step moves the
		// clock 20 ms before drawing, 600 ms in all.
		View root = activity.getWindow().getDecorView();
		android.graphics.Canvas canvas = new android.graphics.Canvas(
				android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			root.draw(canvas);
		}
	}

	private static String title(MainActivity activity) {
		// Reads the text view inside the custom title bar view, not the action bar's own title.
		return ((TextView) activity.titleBar.view.findViewById(R.id.title_text)).getText().toString();
	}

	private static boolean shown(MainActivity activity, int id) {
		// True only for VISIBLE; INVISIBLE and GONE both count as not shown.
		return activity.titleBar.view.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void startShowsHomeUnderTheTitleBar() {
		MainActivity activity = start();
		BaseFragment home = activity.fragJumpMgr.currentFragment();
		assertSame(activity.homeFragment, home);
		assertTrue(home.isVisible());
		// The title bar's view is installed as the support action bar's custom view.
		assertSame(activity.titleBar.view, activity.getSupportActionBar().getCustomView());
		assertEquals(home.getPageName(), title(activity));
		assertTrue(shown(activity, R.id.title_menu_button));
		assertEquals("Menu", ((TextView) activity.titleBar.view.findViewById(R.id.title_menu_button)).getText().toString());
		assertFalse(shown(activity, R.id.title_back_button));

		// After start, the shared singletons are ready: the remote config data, the market
		// launcher, the image loader and the typeface.
		assertNotNull(RemoteConfig.getInstance().getConfigData());
		assertNotNull(MarketLauncher.getInstance());
		assertTrue(ImageLoader.getInstance().isInited());
		assertNotNull(ScannerUtils.quinaryTypeface);
	}

	@Test
	public void dealNotificationOpensTheSavedDeals() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// With the "Notification" extra, the activity starts on dealsFragment rather than
		// homeFragment, with jumpToSave left false.
		intent.putExtra("Notification", "Notification");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(activity.dealsFragment, activity.fragJumpMgr.currentFragment());
		assertTrue(activity.dealsFragment.isAdded());
		assertFalse(activity.dealsFragment.jumpToSave);
	}

	@Test
	public void searchFieldRunsTheTitleSearchAndBackLeavesIt() {
		MainActivity activity = start();
		ListView menu = (ListView) activity.findViewById(R.id.sliding_menu_list);
		// Drawer position 1 puts the title bar in search mode without changing the page, and the
		// first Back only leaves search mode without finishing the activity.
		menu.performItemClick(null, 1, 1);
		assertTrue(activity.titleBar.isSearchMode());
		activity.onBackPressed();
		assertFalse(activity.titleBar.isSearchMode());
		assertFalse(activity.isFinishing());

		menu.performItemClick(null, 1, 1);
		EditText field = (EditText) activity.titleBar.view.findViewById(R.id.title_search_field);
		assertTrue(field.isShown());
		field.setText("headphones");
		// IME_ACTION_SEARCH submits the field, and the keyword is carried over to
		// titleSearchFragment, which becomes the current page.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(activity.titleSearchFragment, activity.fragJumpMgr.currentFragment());
		assertEquals("headphones", activity.titleSearchFragment.searchKeyword);
		assertTrue(activity.titleBar.isSearchMode());

		// A single Back from the results both returns to homeFragment and leaves search mode.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(activity.homeFragment, activity.fragJumpMgr.currentFragment());
		assertFalse(activity.titleBar.isSearchMode());
	}

	@Test
	public void drawerMenuReachesEachRootPage() {
		MainActivity activity = start();
		// Drawer positions 2 to 8 open these pages in this order; positions 0 and 1 are Scan and
		// search.
		BaseFragment[] pages = { activity.homeFragment, activity.history_fragment, activity.wishListFragment,
				activity.dealsFragment, activity.popularFragment, activity.qr_ge_fragment, activity.settingsFragment };
		// Walks from the last page down to home, so every click changes the current page and the
		// loop ends back on home.
		for (int i = pages.length - 1; i >= 0; i--) {
			activity.titleBar.view.findViewById(R.id.title_menu_button).performClick();
			// The drawer counts as open only once frames() has run its slide; the item click
			// closes it, again only after frames().
			frames(activity);
			assertTrue(activity.isSlidingMenuOpened());
			ListView menu = (ListView) activity.findViewById(R.id.sliding_menu_list);
			menu.performItemClick(null, i + 2, i + 2);
			frames(activity);
			assertSame(pages[i], activity.fragJumpMgr.currentFragment());
			assertTrue(pages[i].isAdded());
			assertEquals(pages[i].getPageName(), title(activity));
			assertFalse(activity.isSlidingMenuOpened());
			// The list keeps the clicked row checked, so the highlighted entry follows the current
			// page.
			assertEquals(i + 2, menu.getCheckedItemPosition());
		}
		// Discards any activity start queued earlier, so the next read gets the Scan click's
		// intent.
		shadowOf(activity).getNextStartedActivity();
		((ListView) activity.findViewById(R.id.sliding_menu_list)).performItemClick(null, 0, 0);
		assertEquals(ScanActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstRunMaskShowsOnlyOnce() {
		MainActivity first = start();
		// On a first run, MainActivity starts MaskActivity.
		Intent started = shadowOf(first).getNextStartedActivity();
		assertEquals(MaskActivity.class.getName(), started.getComponent().getClassName());

		MaskActivity mask = Robolectric.buildActivity(MaskActivity.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The "firsttime" file exists once the mask is up, and a MainActivity started after that
		// starts no mask.
		assertTrue(new File(mask.getFilesDir(), "firsttime").exists());
		// A click on the mask's root view finishes it.
		mask.findViewById(R.id.maskRoot).performClick();
		assertTrue(mask.isFinishing());

		// Same application within the test, so the files dir still holds the file.
		MainActivity second = start();
		assertNull(shadowOf(second).getNextStartedActivity());
	}

	@Test
	public void backReturnsFromAPushedPage() {
		MainActivity activity = start();
		FragmentJumpTarget page = new FragmentJumpTarget();
		page.url = "http://barcode.scanapp.example/offer";
		page.title = "reviews";
		// A FragmentJumpTarget with url and title set is pushed as a page; its title replaces
		// home's and a back button shows.
		activity.fragJumpMgr.jumpTo(page);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(page, activity.fragJumpMgr.currentFragment());
		assertEquals("reviews", title(activity));
		assertTrue(shown(activity, R.id.title_back_button));

		// The title bar's back button pops and removes the page, brings the menu button back, and
		// does not finish the activity.
		activity.titleBar.view.findViewById(R.id.title_back_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(activity.homeFragment, activity.fragJumpMgr.currentFragment());
		assertFalse(page.isAdded());
		assertEquals(activity.homeFragment.getPageName(), title(activity));
		assertTrue(shown(activity, R.id.title_menu_button));
		assertFalse(activity.isFinishing());
	}

	/** A pushed page with one action and a sub-menu, recording what the title bar calls. */
	public static class RecordingPage extends BaseFragment {
		/**
		 * Each callback appends a tag ending in ";", so the text records the order of calls, for
		 * example "attach;search:Delete;".
		 */
		final StringBuilder calls = new StringBuilder();

		@Override
		public String getPageName() {
			return "Recording";
		}

		@Override
		public int getMenuId() {
			return 1;
		}

		@Override
		public String[] getActions() {
			return new String[] { "Delete" };
		}

		@Override
		public int[] getIconIds() {
			// The test finds this icon on the action's button by its resource id.
			return new int[] { R.drawable.navigationbar_delete_button };
		}

		@Override
		public int getTitleRes() {
			return 1;
		}

		@Override
		public int[] getIds() {
			return new int[] { R.drawable.navigationbar_more_button };
		}

		@Override
		public String[] getMenuItems(int sub) {
			// The same two items whatever sub is asked for; the test selects position 1, giving
			// onTitleChanged("Send Email").
			return new String[] { "Copy", "Send Email" };
		}

		@Override
		public void onSearch(String action) {
			calls.append("search:" + action + ";");
		}

		@Override
		public void onTitleChanged(String item) {
			calls.append("title:" + item + ";");
		}

		@Override
		public void onRefresh() {
			calls.append("all;");
		}

		@Override
		public void onReset() {
			calls.append("none;");
		}

		@Override
		public void onRelease() {
			calls.append("release;");
		}

		@Override
		public void onAttachBar() {
			calls.append("attach;");
		}

		@Override
		public void onDetachBar() {
			calls.append("detach;");
		}

		@Override
		public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
				android.os.Bundle state) {
			// An empty view is enough, since the test only looks at the title bar.
			return new View(getActivity());
		}
	}

	@Test
	public void titleBarAndOptionsMenuDriveThePageProtocol() {
		MainActivity activity = start();
		RecordingPage page = new RecordingPage();
		activity.fragJumpMgr.jumpTo(page);
		shadowOf(Looper.getMainLooper()).idle();

		// The action's button on the bar shows the page's icon, which carries the word, in place of its title.
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		// The button is found by its content description, because its text is empty.
		activity.getWindow().getDecorView().findViewsWithText(found, "Delete", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		TextView button = (TextView) found.get(0);
		assertTrue(found.size() == 1 && button.isShown() && button.getText().length() == 0);
		// The icon is the button's left compound drawable, matched by the drawable resource it was
		// made from.
		assertEquals(R.drawable.navigationbar_delete_button, shadowOf(button.getCompoundDrawables()[0]).getCreatedFromResId());
		// Options item 1 reaches the page as onSearch("Delete"); "attach" was logged earlier, when
		// jumpTo showed the page.
		assertTrue(shadowOf(activity).clickMenuItem(1));
		android.widget.Spinner more = (android.widget.Spinner) activity.getWindow().getDecorView().findViewById(R.id.title_sub_menu);
		more.setSelection(1);
		assertEquals("attach;search:Delete;title:Send Email;", page.calls.toString());

		page.calls.setLength(0);
		// onTitleBarAction(2) returns true the first time, entering editing mode with the "1
		// selected" label, and false on the second call.
		assertTrue(page.onTitleBarAction(2));
		assertFalse(page.onTitleBarAction(2));
		assertTrue(activity.titleBar.isEditing());
		assertEquals("1 selected", ((TextView) activity.titleBar.selectAllView).getText().toString());
		// 100 ms on, the label has been laid out and must fit on one line.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertEquals(1, ((TextView) activity.titleBar.selectAllView).getLineCount());
		android.widget.Spinner selectAll = (android.widget.Spinner) activity.titleBar.view.findViewById(R.id.title_select_all);
		// Position 0 of the select-all spinner is chosen in three title bar states: the one
		// onTitleBarAction left and state 1 each give onRefresh ("all"), while state 2 gives
		// onReset ("none").
		selectAll.setSelection(0);
		page.setTitleBarState(1);
		selectAll.setSelection(0);
		page.setTitleBarState(2);
		selectAll.setSelection(0);
		assertEquals("all;all;none;", page.calls.toString());

		// The first Back only collapses the title bar and keeps the page; the second pops it,
		// calling onRelease and then onDetachBar.
		activity.onBackPressed();
		assertFalse(activity.titleBar.isExpanded());
		assertSame(page, activity.fragJumpMgr.currentFragment());
		assertTrue(shown(activity, R.id.title_back_button));
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(activity.homeFragment, activity.fragJumpMgr.currentFragment());
		assertEquals("all;all;none;release;detach;", page.calls.toString());
	}
}
