/*
 * Drives the deals screen of MainActivity under Robolectric: the hot grid, the store and category
 * pages, saved deals with their reminder alarm and notification, the tab underline, and the error
 * shown when the hot feed can't be reached. Each test starts from setUp, which clears the static
 * saved-deals cache and the alarm scheduler before AppRun.start launches the activity, and most
 * then call openHot, which waits until hot and saved deals are loaded. The cell helper turns a
 * deal index into a view in the two-column grid, and the assertions read labels and fonts from
 * those views.
 */
package com.dranoria.ui.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.tormerio.remote.RemoteConfig;
import com.dranoria.AppRun;
import com.dranoria.MainActivity;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.deal.AlarmScheduler;
import com.dranoria.deal.DealStore;
import com.dranoria.ui.helper.FragmentJumpTarget;
import com.dranoria.ui.helper.FragmentType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DealsJobsTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        forgetSavedDealsCache();
        // A fresh AlarmScheduler per test keeps alarms scheduled by an earlier test out of this
        // test's counts.
        AlarmScheduler.instance = new AlarmScheduler();
        controller = AppRun.start();
        activity = controller.get();
    }

    /** DealStore keeps the saved deals of the running process; a new process reads the file. */
    private static void forgetSavedDealsCache() throws Exception {
        // The field is looked up by its name as a string, so renaming it in DealStore makes this
        // throw NoSuchFieldException.
        Field cache = DealStore.class.getDeclaredField("dealsMap");
        cache.setAccessible(true);
        // Passing null as the target works only because the field is static.
        cache.set(null, null);
    }

    /** The push "open view" broadcast opens the HOT tab, as the drawer's Deals entry does. */
    private DealsFragment openHot() throws Exception {
        Intent open = new Intent("com.tormerio.open.view.ACTION").addCategory(activity.getPackageName());
        activity.sendBroadcast(open.putExtra("OpenView", "DealMod"));
        final DealsFragment deals = activity.dealsFragment;
        // All four conditions must hold together: hot and saved deals loaded, no load running, and
        // the adapter in mode 1, the mode this class expects once the grid shows deals.
        AppRun.await(() -> deals.hotDeals != null && deals.loadState == LoadState.Idle && deals.dealsAdapter.getMode() == 1
                && deals.savedDeals != null);
        assertSame(deals, activity.fragJumpMgr.currentFragment());
        return deals;
    }

    private static View cell(DealsFragment deals, int index) {
        // Each adapter row holds two deals, so index / 2 picks the row and index % 2 the column;
        // index 6, for example, is row 3, left cell. A null convertView makes a fresh row on every
        // call.
        ViewGroup row = (ViewGroup) ((ViewGroup) deals.dealsAdapter.getView(index / 2, null, deals.hotList)).getChildAt(0);
        return row.getChildAt(index % 2);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void hotTabListsTheServedDealsWithStoresAndBadgesAndRefreshes() throws Exception {
        DealsFragment deals = openHot();
        // deals.tsv has 35 deals; "Weekly specials in store" matches no badge pattern and is dropped.
        // The grid shows 30 of them, two a row.
        assertEquals(34, deals.hotDeals.size());
        // 15 rows of two hold the 30 shown deals.
        assertEquals(15, deals.dealsAdapter.getCount());
        View first = cell(deals, 0);
        assertEquals("Save 40% on fresh fruit", text(first, R.id.titleLabel));
        assertEquals("40%", text(first, R.id.keywordTopLabel));
        assertEquals("OFF", text(first, R.id.keywordBottomLabel));
        assertEquals(View.GONE, first.findViewById(R.id.merchantLabel).getVisibility());
        // Badges split over two lines: four words two and two, one word on the bottom line alone.
        assertEquals("UP TO|30% OFF", text(cell(deals, 4), R.id.keywordTopLabel) + "|" + text(cell(deals, 4), R.id.keywordBottomLabel));
        assertEquals("|$5", text(cell(deals, 6), R.id.keywordTopLabel) + "|" + text(cell(deals, 6), R.id.keywordBottomLabel));

        // Deals older than three minutes reload when the page comes back.
        int before = AppRun.requests("/Barcode/deals/hot");
        // Moving the last load four minutes back puts it past the three-minute limit, so the
        // resume below starts a reload.
        deals.lastLoadTime -= 4 * 60 * 1000;
        controller.pause().resume();
        assertTrue(deals.hotPullList.isRefreshing());
        AppRun.await(() -> AppRun.requests("/Barcode/deals/hot") > before && deals.loadState == LoadState.Idle
                && !deals.hotPullList.isRefreshing());
        assertEquals(34, deals.hotDeals.size());

        // Stopping at the bottom shows the rest.
        AppRun.await(() -> {
            // Scrolls in steps, letting the looper run between them, until the last list item is
            // visible.
            deals.hotList.scrollListBy(1000);
            return deals.hotList.getLastVisiblePosition() == deals.hotList.getCount() - 1;
        });
        // The idle scroll state at the bottom is what reveals the remaining deals: 34 deals make
        // 17 rows, and the list counts two items beyond the adapter's rows.
        deals.hotPullList.onScrollStateChanged(deals.hotList, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppRun.await(() -> deals.dealsAdapter.getCount() == 17 && deals.hotList.getCount() == 17 + 2);

        // A table built for an odd last row, recycled for a full one, shows its right deal as a fresh table does.
        int shown = deals.visibleCount;
        // With visibleCount 3, row 1 holds a single deal, so the view built here is the odd-row
        // layout; the real count is put back before that view is recycled.
        deals.visibleCount = 3;
        View odd = deals.dealsAdapter.getView(1, null, deals.hotList);
        deals.visibleCount = shown;
        // Passing the odd-row view as convertView makes the adapter reuse it for a full row, whose
        // right cell must then get the same fonts and click listener as a newly built one.
        View right = ((ViewGroup) ((ViewGroup) deals.dealsAdapter.getView(1, odd, deals.hotList)).getChildAt(0)).getChildAt(1);
        assertSame(ScannerUtils.quaternaryTypeface, ((TextView) right.findViewById(R.id.keywordTopLabel)).getTypeface());
        assertSame(ScannerUtils.secondaryTypeface, ((TextView) right.findViewById(R.id.titleLabel)).getTypeface());
        assertTrue(right.hasOnClickListeners());

        // Cell 1 is the right cell of the first row.
        cell(deals, 1).performClick();
        FragmentJumpTarget link = (FragmentJumpTarget) activity.fragJumpMgr.currentFragment();
        assertEquals("http://barcode.scanapp.example/Barcode/deals/go/d102", link.url);
        assertEquals("$50 Off wireless headphones", link.title);
    }

    @Test
    public void aStoreAndACategoryEachOpenTheirDeals() throws Exception {
        DealsFragment deals = openHot();
        deals.pager.setCurrentItem(1);
        AppRun.await(() -> deals.storeGrid.getCount() == 6);
        assertEquals("Tech Depot", text(deals.storeGrid.getAdapter().getView(1, null, deals.storeGrid), R.id.storeName));
        // Clicking position 1 opens the list of that store's deals in a DealsListFragment.
        deals.storeGrid.performItemClick(null, 1, 1);
        DealsListFragment store = (DealsListFragment) activity.fragJumpMgr.currentFragment();
        AppRun.await(() -> store.deals != null && store.adapter != null);
        assertEquals("Tech Depot", store.getPageName());
        assertEquals(6, store.adapter.getCount());
        assertEquals("$50 Off wireless headphones", text(store.adapter.getView(0, null, store.listView), R.id.deal_detail_description));

        // Back returns to the deals fragment so its pager can move on to the categories page.
        activity.onBackPressed();
        deals.pager.setCurrentItem(2);
        AppRun.await(() -> deals.categoryList.getCount() == 4);
        // Position 3 is the fourth category, whose list holds nine deals.
        deals.categoryList.performItemClick(null, 3, 3);
        DealsListFragment category = (DealsListFragment) activity.fragJumpMgr.currentFragment();
        AppRun.await(() -> category.deals != null && category.adapter != null);
        assertEquals("Grocery", category.getPageName());
        assertEquals(9, category.adapter.getCount());
    }

    @Test
    public void aSavedDealSurvivesARestartRemindsTheDayBeforeAndIsUnsavedAndDeleted() throws Exception {
        DealsFragment deals = openHot();
        // index 6 is "Cereal 2 boxes for $5", which expires in two days: its reminder is due tomorrow.
        cell(deals, 6).findViewById(R.id.saveButton).performClick();
        assertEquals("Deals Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, deals.savedDeals.size());
        assertEquals("d107", deals.savedDeals.get(0).dealID);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Saving the deal scheduled exactly one reminder alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Moving to the home fragment first means the notification's intent must bring the deals
        // page back by itself.
        activity.fragJumpMgr.jumpTo(activity.homeFragment);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // A condition that is always true makes await run the looper once, letting the alarm's
        // broadcast post the notification.
        AppRun.await(() -> true);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("You have 1 saved deal that will be expiring soon!", shadowOf(n).getContentText().toString());
        // Delivers the PendingIntent of the notification to the running activity as a new intent,
        // as a tap on it would.
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        AppRun.await(() -> deals.pager.getCurrentItem() == SubPage.SUBPAGE_SAVED.ordinal());
        assertSame(deals, activity.fragJumpMgr.currentFragment());

        // Destroying the activity and clearing the static cache forces the saved deal to be read
        // back from the file, as in a new process.
        controller.pause().stop().destroy();
        forgetSavedDealsCache();
        controller = AppRun.start();
        activity = controller.get();
        DealsFragment again = openHot();
        assertEquals(1, again.savedDeals.size());
        assertEquals("d107", again.savedDeals.get(0).dealID);

        // Pressing save on a deal that is already saved unsaves it, removes it from the store and
        // cancels its reminder.
        cell(again, 6).findViewById(R.id.saveButton).performClick();
        assertEquals("Deals Unsaved", ShadowToast.getTextOfLatestToast());
        assertEquals(0, again.savedDeals.size());
        assertFalse(DealStore.containsDeal("d107"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Saves deal d101 so there is a row to delete through edit mode.
        cell(again, 0).findViewById(R.id.saveButton).performClick();
        View row = again.savedAdapter.getView(0, null, again.savedList);
        // A long click on a saved row puts the title bar into edit mode.
        again.savedList.getOnItemLongClickListener().onItemLongClick(again.savedList, row, 0, 0);
        assertTrue(activity.titleBar.isEditing());
        // Selecting Delete in edit mode removes the deal from the list and the store, leaving the
        // empty view.
        again.onSearch("Delete");
        assertEquals(0, again.savedDeals.size());
        assertFalse(DealStore.containsDeal("d101"));
        assertSame(again.noSavedView, again.savedList.getEmptyView());
    }

    /** Where the underline is drawn: its left and right edges. */
    private static float[] underline(View indicator) {
        final float[] edges = new float[2];
        // The Canvas subclass records the edges of drawRect calls; if the indicator draws several
        // rectangles the last one wins, and if it draws none both edges stay 0.
        indicator.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                edges[0] = left;
                edges[1] = right;
            }
        });
        return edges;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theTabsAndTheHotCellsFitTheScreen() throws Exception {
        DealsFragment deals = openHot();
        int width = deals.hotList.getWidth();
        View table = deals.dealsAdapter.getView(0, null, deals.hotList);
        // Measuring at the list's exact width with unbounded height lays the row out as the list
        // would.
        table.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        table.layout(0, 0, width, table.getMeasuredHeight());
        ViewGroup row = (ViewGroup) ((ViewGroup) table).getChildAt(0);
        // The left cell gets half the width by integer division, e.g. 481 gives 240, and the right
        // cell reaches the full width.
        assertEquals(width / 2, row.getChildAt(0).getWidth());
        assertEquals(width, row.getChildAt(1).getRight());

        // STORE, then CATEGORIES: the pager slides over while the frames are drawn.
        ViewGroup tabs = (ViewGroup) deals.tabIndicator.getChildAt(0);
        // Frames go to an offscreen bitmap 470 pixels high; only the drawing calls matter here.
        Canvas frame = new Canvas(Bitmap.createBitmap(width, 470, Bitmap.Config.ARGB_8888));
        // Clicks the STORE tab and then the CATEGORIES tab, giving each 30 frames of 20 ms, 600 ms
        // of looper time, to finish the pager slide and move the underline.
        for (int tab = 1; tab <= 2; tab++) {
            tabs.getChildAt(tab).performClick();
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                activity.getWindow().getDecorView().draw(frame);
            }
        }
        assertEquals(2, deals.pager.getCurrentItem());
        float[] line = underline(deals.underlineIndicator);
        // The underline must end within one pixel of the CATEGORIES tab's left and right edges.
        assertEquals(tabs.getChildAt(2).getLeft(), line[0], 1);
        assertEquals(tabs.getChildAt(2).getRight(), line[1], 1);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Every tab title must fit on a single line at this width.
            assertEquals(1, ((TextView) tabs.getChildAt(i)).getLineCount());
        }
    }

    @Test
    public void anUnreachableFeedShowsTheConnectionError() throws Exception {
        // Waits for the remote config request, then runs the looper once more so the reply is
        // parsed before the config map is read.
        AppRun.await(() -> AppRun.requests("HSRemoteConfig") > 0);
        AppRun.await(() -> true);
        // Reaches the deal feed URLs through the nested Data, Application and DealAPIURL maps of
        // the remote config.
        Map urls = (Map) ((Map) ((Map) RemoteConfig.getInstance().getConfigData().get("Data")).get("Application")).get("DealAPIURL");
        // The replacement keeps four %s placeholders so the format still has room for its
        // arguments; put returns the old URL for restoring.
        Object hot = urls.put("HotURL", "http://deals-down.example/hot?%s%s%s%s");
        try {
            activity.fragJumpMgr.jumpTo(FragmentType.DealsFragment);
            DealsFragment deals = activity.dealsFragment;
            // Mode 2 with the connection error view as placeholder is the adapter's error state,
            // which shows as one item.
            AppRun.await(() -> deals.dealsAdapter != null && deals.dealsAdapter.getMode() == 2
                    && deals.dealsAdapter.placeholderView == deals.connectionErrorView);
            assertEquals(1, deals.dealsAdapter.getCount());
            assertTrue(deals.hotDeals == null);
        } finally {
            // The remote config is a shared singleton, so the real URL must be put back even when
            // an assertion fails.
            urls.put("HotURL", hot);
        }
    }
}
