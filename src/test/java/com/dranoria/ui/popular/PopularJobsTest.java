/*
 * Opens the Popular page and waits until its three stub products are listed, checking the first
 * row's title and price. It counts the popular-list requests the stub server gets, to prove that a
 * pull really fetches again. The second test stops the server so that a pull puts the adapter in
 * error mode, then restarts it. It checks that a later pull lists the products again, even when
 * the error row is handed back for reuse.
 */
package com.dranoria.ui.popular;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.dranoria.AppRun;
import com.dranoria.MainActivity;
import com.dranoria.ui.helper.FragmentJumpTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PopularJobsTest {

    @Test
    public void popularListsTheCataloguesMostReviewedProductsAndRefreshesOnPull() throws Exception {
        MainActivity activity = AppRun.start().get();
        final PopularFragment popular = activity.popularFragment;
        activity.fragJumpMgr.jumpTo(popular);
        // The products load on their own after the jump, so the test waits for both the data and
        // the adapter's count.
        AppRun.await(() -> popular.products != null && popular.adapter.getCount() == 3);
        // The pull list's inner ListView is passed as parent so the row inflates as it would on
        // screen.
        View first = popular.adapter.getView(0, null, popular.listView.getRefreshableView());
        assertEquals("Acme Wireless Headphones H2", ((TextView) first.findViewById(R.id.itemTxtAuthor)).getText().toString());
        assertEquals("$39.90", ((TextView) first.findViewById(R.id.itemTxtPrice)).getText().toString());

        // The count before the pull is kept so the wait can tell that a new request was made.
        int before = AppRun.requests("/Barcode/popular");
        AppRun.pull(popular.listView);
        // Waits both for the new request and for the refresh indicator to stop, so the count check
        // below sees the finished reload.
        AppRun.await(() -> AppRun.requests("/Barcode/popular") > before && !popular.listView.isRefreshing());
        assertEquals(3, popular.adapter.getCount());

        // Row 0 is the list's pull header.
        popular.listView.getRefreshableView().performItemClick(null, 1, 1);
        FragmentJumpTarget link = (FragmentJumpTarget) activity.fragJumpMgr.currentFragment();
        // Tapping the first product opens its offer link in an in-app page.
        assertEquals("http://barcode.scanapp.example/Barcode/offer/ebay-h2-3", link.url);
    }

    @Test
    public void aPullAfterAConnectionErrorListsTheProductsAgain() throws Exception {
        MainActivity activity = AppRun.start().get();
        final PopularFragment popular = activity.popularFragment;
        activity.fragJumpMgr.jumpTo(popular);
        AppRun.await(() -> popular.adapter.getCount() == 3);
        // With the server stopped, the pull fails with a connection error.
        StubServer.shutdown();
        try {
            AppRun.pull(popular.listView);
            AppRun.await(() -> popular.adapter.getMode() == popular.modeError && !popular.listView.isRefreshing());
        } finally {
            // The server is always restarted, even if the wait fails, so the next pull and later
            // tests can reach it.
            StubServer.start();
        }
        ListView list = popular.listView.getRefreshableView();
        // The error-mode row is kept so it can be passed back as a recycled view.
        View errorRow = popular.adapter.getView(0, null, list);
        AppRun.pull(popular.listView);
        // Mode and count are both awaited, since the adapter may leave error mode before its list
        // is filled.
        AppRun.await(() -> popular.adapter.getMode() == popular.modeList && popular.adapter.getCount() == 3);
        // The list hands the recycled error row back for the first product.
        View first = popular.adapter.getView(0, errorRow, list);
        assertEquals("Acme Wireless Headphones H2", ((TextView) first.findViewById(R.id.itemTxtAuthor)).getText().toString());
    }
}
