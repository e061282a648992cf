/*
 * Starts the app through AppRun with one product already in barcode history. It waits until Home
 * has loaded its deals and recommendations from the stub data, then checks the first rows of
 * Home's three lists. It then opens the recent scan's product page and checks that back returns to
 * Home.
 */
package com.dranoria.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.tormerio.util.AppUtils;
import com.dranoria.AppRun;
import com.dranoria.MainActivity;
import com.dranoria.barcode.search.ProductSummary;
import com.dranoria.history.BarcodeHistory;
import com.dranoria.ui.detail.DetailMode;
import com.dranoria.ui.detail.ProductLookupTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.txtTitle)).getText().toString();
    }

    @Test
    public void homeListsRecentScansDealsAndRecommendations() throws Exception {
        // The context must be set before saveHistory, which writes to the app's files.
        AppUtils.appContext = RuntimeEnvironment.getApplication();
        ProductSummary scanned = new ProductSummary();
        scanned.barcode = "0885909950805";
        scanned.title = "Acme Wireless Headphones H2";
        BarcodeHistory.getInstance().saveHistory(scanned);

        // AppRun.start is used here in place of HistoryJobsTest.start, so no files are deleted
        // beforehand.
        MainActivity activity = AppRun.start().get();
        final HomeFragment home = (HomeFragment) activity.homeFragment;
        assertSame(home, activity.fragJumpMgr.currentFragment());
        // Waits for both the 35 deals and the 3 recommendations, since they arrive on their own.
        AppRun.await(() -> home.deals.size() == 35 && home.recommendItems.size() == 3);

        View scan = home.historyAdapter.getView(0, null, null);
        assertEquals(1, home.historyAdapter.getCount());
        assertEquals("Acme Wireless Headphones H2", title(scan));
        // Each recent-scan row carries its product's barcode as its tag.
        assertEquals("0885909950805", scan.getTag());
        // Only 15 of the 35 loaded deals are shown.
        assertEquals(15, home.dealsAdapter.getCount());
        assertEquals("Save 40% on fresh fruit", title(home.dealsAdapter.getView(0, null, null)));
        assertEquals("Acme Wireless Speaker S3", title(home.recommendAdapter.getView(0, null, null)));

        // A recent scan opens its product page, and back returns to Home even after a camera scan.
        activity.productDetailFrom = DetailMode.Scan;
        ListView recent = (ListView) home.getView().findViewById(R.id.homeHistoryList);
        // The row view is passed in so the click handler can read the barcode from its tag.
        recent.performItemClick(scan, 0, 0);
        assertSame(activity.productDetail_fragment, activity.fragJumpMgr.currentFragment());
        // The lookup has to end before pressing back, or it could still change the page.
        ProductLookupTest.awaitLookupEnd(activity.productDetail_fragment);
        activity.onBackPressed();
        // Back goes to Home even though productDetailFrom was set to Scan.
        assertSame(home, activity.fragJumpMgr.currentFragment());
    }
}
