/*
 * Loads a popular-products feed from a remote URL and shows it in a pull-to-refresh list. A
 * loading view appears during the first load and an error row on failure. fetchProducts starts a
 * UrlLoader whose callbacks post msgLoadDone or msgError to the handler, so the follow-up work
 * runs on the thread that built the fragment. On msgLoadDone, parseProducts starts
 * LoadProductsTask, which fills products and posts msgProductsReady. The adapter then switches to
 * list mode and redraws. The request, products, inflater and imageOptions fields are shared with
 * that task and with ProductAdapter.
 */
package com.dranoria.ui.popular;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.tormerio.remote.UrlLoader;
import com.tormerio.remote.UrlLoaderCallback;
import com.tormerio.util.Logger;
import com.dranoria.MainActivity;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.ui.helper.FragmentJumpTarget;

import java.util.ArrayList;

public class PopularFragment extends BaseFragment {

    @Override
    public String getPageName() {
        return "Popular Products";
    }

    ArrayList products = null;
    UrlLoader request;
    /**
     * Built in the constructor without a Looper, so it delivers to the thread that created the
     * fragment.
     */
    Handler handler;

    LayoutInflater inflater;
    ProductAdapter adapter;
    PullToRefreshListView listView;
    DisplayImageOptions imageOptions;

    private View errorView;
    private View rootView;
    private LinearLayout loadingView;
    /**
     * These two values match the literal modes 1 and 2 tested in ProductAdapter.
     */
    final int modeList = 1;
    final int modeError = 2;
    /**
     * Message codes exchanged between the loader callbacks, LoadProductsTask and the handler
     * below.
     */
    final int msgLoadDone = 14;
    final int msgError = 15;
    final int msgProductsReady = 16;

    public PopularFragment() {
        handler = new Handler() {

            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case msgLoadDone: {
                        parseProducts();
                        // Pulling is switched back on here because fetchProducts disables it
                        // during a first load.
                        listView.setMode(Mode.PULL_FROM_START);
                        break;
                    }
                    case msgError: {
                        showConnectionError();
                        listView.setMode(Mode.PULL_FROM_START);

                        // On a pull refresh the spinner must be stopped here; on a first load the
                        // list is not refreshing.
                        if (listView.isRefreshing())
                            listView.onRefreshComplete();
                        break;
                    }
                    case msgProductsReady: {
                        if (listView.isRefreshing())
                            listView.onRefreshComplete();

                        if (adapter != null) {
                            // List mode drops any error view the adapter held.
                            adapter.setMode(modeList, null);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
                super.handleMessage(msg);
            }
        };

    }

    @Override
    public void popFragment() {
        // After the request is cleared, a LoadProductsTask that runs later fails to read it. The
        // exception is caught and printed, and the empty response is parsed.
        request = null;
        super.popFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        rootView = inflater.inflate(R.layout.recommend_ui, container, false);
        this.inflater = inflater;
        // Shows a white stub while an image loads and a no-image picture for an empty URL or a
        // failed load. Images are cached in memory and on disk.
        imageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.solid_white)
                .showImageForEmptyUri(R.drawable.barcode_scan_no_image)
                .showImageOnFail(R.drawable.barcode_scan_no_image).cacheInMemory(true).cacheOnDisc(true).build();


        // setupList must come first because the loading and error views below are added to
        // listView's parent.
        setupList();

        // inflate loading view
        loadingView = (LinearLayout) inflater.inflate(R.layout.deals_subview_loading_ui, null);
        TextView loadingText = (TextView) loadingView
                .findViewById(R.id.loadingLabel);
        loadingText.setTypeface(ScannerUtils.quinaryTypeface);
        ((ViewGroup) listView.getParent()).addView(loadingView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // inflate error view
        errorView = inflater.inflate(
                R.layout.deals_connection_error_content, null);
        ((ViewGroup) listView.getParent()).addView(errorView,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        // setup content list
        adapter = new ProductAdapter(this, getActivity());
        // Until products arrive the adapter counts zero rows, so the list shows whichever empty
        // view is set.
        listView.setAdapter(adapter);

        NavigationClickListener listener = new NavigationClickListener();
        listView.setOnItemClickListener(listener);

        // The first fetch starts as soon as the view exists; pulling the list calls fetchProducts
        // again.
        fetchProducts();

        return rootView;
    }

    private void setupList() {
        listView = (PullToRefreshListView) rootView
                .findViewById(R.id.lstRecommend);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<android.widget.ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<android.widget.ListView> refreshView) {
                fetchProducts();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * The loading view and the disabled pull mode apply only to a first load that is not a pull
     * refresh. A pull refresh, or a reload with products already shown, keeps the current list on
     * screen.
     */
    void fetchProducts() {
        if (products == null) {
            if (!listView.isRefreshing()) {
                listView.setEmptyView(loadingView);
                listView.setMode(Mode.DISABLED);
            }
        }
        // Each call replaces request, so only the latest loader's stream is read by
        // LoadProductsTask.
        request = new UrlLoader();
        request.setListener(new UrlLoaderCallback() {
            @Override
            public void onLoaded(final UrlLoader finishedLoader) {
                Message msg = new Message();
                msg.what = msgLoadDone;
                handler.sendMessage(msg);
            }

            @Override
            public void onLoadFailed(final UrlLoader erroredLoader,
                                     Exception exception) {
                Logger.logDebug("OUTPUT", "connection errors:");
                Message msg = new Message();
                msg.what = msgError;
                handler.sendMessage(msg);

            }
        });
        // The loader reports back only through the two callbacks above, which post to the handler.
        request.load("https://barcode.example/Barcode/popular");
    }

    final void showConnectionError() {

        // A new error view is inflated on every failure and handed to the adapter, which then
        // shows it as its one row.
        View errorTab = inflater.inflate(R.layout.deals_connection_error_content, null);
        TextView title = (TextView) errorTab.findViewById(R.id.textView1);
        title.setTypeface(ScannerUtils.quinaryTypeface);
        adapter.setMode(modeError, errorTab);
        adapter.notifyDataSetChanged();
    }

    final void parseProducts() {
        // The Integer argument only satisfies the task's cast and carries no data.
        new LoadProductsTask(this).execute(new Integer[]{0});

    }

    private class NavigationClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps are ignored in error mode, so the single error row does nothing.
            if (adapter.getMode() == modeList) {
                // the list header takes the first position
                int page = position - 1;

                // With the header at position 0, tapping the first product gives position 1, so
                // page is 0 and products.get(0) supplies the URL and title.
                FragmentJumpTarget target = new FragmentJumpTarget();
                target.url = ((ProductInfo) products.get(page)).getProductURL();
                target.title = ((ProductInfo) products.get(page)).getTitle();
                ((MainActivity) getActivity()).fragJumpMgr.jumpTo(target);
            }
        }
    }

}
