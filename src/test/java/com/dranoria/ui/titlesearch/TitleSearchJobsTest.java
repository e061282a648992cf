/*
 * Checks the title search page, from typing a keyword in the title bar to the product lookup a
 * tapped row opens. search() fills the field and fires the keyboard search action. The tests then
 * use AppRun.await to wait for the first page of items, for the load-more footer to fetch the next
 * page, and for the tips text when nothing matches or no request can be made. The last test
 * replaces the page's SearchManager after the first page so that only the load-more click meets a
 * search that returns false.
 */
package com.dranoria.ui.titlesearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.ihandysoft.barcode.R;
import com.dranoria.AppRun;
import com.dranoria.MainActivity;
import com.dranoria.search.SearchManager;
import com.dranoria.ui.detail.DetailMode;
import com.dranoria.ui.detail.ProductDetailFragment;
import com.dranoria.ui.detail.ProductLookupTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TitleSearchJobsTest {

    MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // AppRun.start() gives a controller whose get() is the running MainActivity, so each test
        // starts from a new activity.
        activity = AppRun.start().get();
    }

    /** The title bar's search box, as the user types a keyword and presses search. */
    private TitleSearchFragment search(String keyword) {
        // Search mode is entered before the field is looked up, the way a user first opens the
        // search box.
        activity.titleBar.enterSearchMode();
        EditText field = (EditText) activity.titleBar.view.findViewById(R.id.title_search_field);
        field.setText(keyword);
        // IME_ACTION_SEARCH acts as the keyboard's search key, and the assert after it requires
        // that the key switched the current fragment to the title search page.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertSame(activity.titleSearchFragment, activity.fragJumpMgr.currentFragment());
        return activity.titleSearchFragment;
    }

    @Test
    public void aKeywordListsMatchingProductsWithImagesPageByPageAndATapOpensTheLookup() throws Exception {
        final TitleSearchFragment page = search("acme wireless");
        // Results arrive asynchronously, so the test polls until the first page holds its two
        // rows; each row is a Map keyed by titlesearchitem_text and titlesearchitem_url.
        AppRun.await(() -> page.items.size() == 2);
        assertEquals("Acme Wireless Headphones H2", ((Map) page.items.get(0)).get("titlesearchitem_text"));
        assertEquals("http://barcode.scanapp.example/Barcode/images/headphones.png",
                ((Map) page.items.get(0)).get("titlesearchitem_url"));
        // One footer view means another page is available. After the second page adds the third
        // row the count drops to 0, so the load-more row disappears when no pages are left.
        assertEquals(1, page.listView.getFooterViewsCount());

        page.footerView.findViewById(R.id.title_search_load_more).performClick();
        AppRun.await(() -> page.items.size() == 3);
        assertEquals("Acme Wireless Speaker S3", ((Map) page.items.get(2)).get("titlesearchitem_text"));
        assertEquals(0, page.listView.getFooterViewsCount());

        // Tapping row 0 opens the product detail in Enter mode. The test waits for a lookup
        // request for the barcode it expects for that row and then for the lookup to end.
        page.listView.performItemClick(null, 0, 0);
        assertTrue(activity.fragJumpMgr.currentFragment() instanceof ProductDetailFragment);
        assertEquals(DetailMode.Enter, activity.productDetail_fragment.detailMode);
        AppRun.await(() -> AppRun.requests("0885909950805") > 0);
        ProductLookupTest.awaitLookupEnd(activity.productDetail_fragment);
    }

    @Test
    public void aKeywordWithoutMatchShowsNoResult() throws Exception {
        final TitleSearchFragment page = search("zebra");
        // The page starts with empty tips, so waiting for any text ends the wait, and that text
        // must then be noResultText, with the no-result layout shown and no rows.
        AppRun.await(() -> page.networkErrorTips.getText().length() > 0);
        assertEquals(page.noResultText, page.networkErrorTips.getText().toString());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.title_search_no_result_layout).getVisibility());
        assertEquals(0, page.items.size());
    }

    @Test
    public void aLoadMoreThatCannotStartShowsNoConnection() throws Exception {
        final TitleSearchFragment page = search("acme wireless");
        AppRun.await(() -> page.items.size() == 2);
        // The title search engine builds no request, as without its credentials.
        page.searchManager = new SearchManager() {
            @Override
            public boolean search(String keyword, String country, int page) {
                return false;
            }
        };
        page.footerView.findViewById(R.id.title_search_load_more).performClick();
        // There is no await here, so the page must set noConnectionText during the click itself
        // once search returns false.
        assertEquals(page.noConnectionText, page.networkErrorTips.getText().toString());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.title_search_no_result_layout).getVisibility());
    }
}
