/*
 * Builds the home page's three lists and fills them: history comes from local scans, while deals
 * and recommendations are each fetched over HTTP on their own thread. A fetch thread stores the
 * open connection in dealsResponse or recommendResponse and posts a code to the handler, which on
 * its thread starts the matching parse task or refreshes an adapter. Clicks on deals and
 * recommendations look up deals and recommendItems by the clicked position and open the item's
 * link through MainActivity.
 */
package com.dranoria.ui.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.dranoria.MainActivity;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.deal.Deal;
import com.dranoria.ui.detail.DetailMode;
import com.dranoria.ui.helper.FragmentJumpTarget;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Home page: the recent scans, today's deals (the hot deals feed) and recommended products, each a
 * short list. A recent scan opens its product page; a deal or a recommendation opens its link.
 */
public class HomeFragment extends BaseFragment {

    /**
     * Fetched on every view creation, whether or not deals are enabled.
     */
    static final String recommendURL = "https://barcode.example/Barcode/recommend";

    /**
     * Replaced, not cleared, when the deals fetch fails; the click listener reads it by position.
     */
    ArrayList<Deal> deals = new ArrayList<Deal>();
    ArrayList<ProductInfo> recommendItems = new ArrayList<ProductInfo>();
    DisplayImageOptions imageOptions;
    DisplayImageOptions thumbnailOptions;
    /**
     * Written on the fetch thread just before message 10 is sent (14 for recommendResponse), so it
     * is set when the parse task starts.
     */
    HttpURLConnection dealsResponse;
    HttpURLConnection recommendResponse;

    BarcodeHistoryAdapter historyAdapter;
    DealsAdapter dealsAdapter;
    RecommendAdapter recommendAdapter;

    /**
     * 10 and 14: a feed has arrived and is parsed in the background; 12 and 13: the parsed lists
     * are ready; 11 and 15: no deals or recommendations (none found, or the request failed).
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the looper of the thread that built the fragment, so adapter refreshes
            // happen there.
            switch (msg.what) {
                case 10:
                    new ParseDealsTask(HomeFragment.this).execute(0);
                    break;
                case 11:
                    // An empty list replaces the old one before the refresh, so deal clicks then
                    // read the empty list.
                    deals = new ArrayList<Deal>();
                    dealsAdapter.notifyDataSetChanged();
                    break;
                case 12:
                    dealsAdapter.notifyDataSetChanged();
                    break;
                case 13:
                    recommendAdapter.notifyDataSetChanged();
                    break;
                case 14:
                    new ParseRecommendsTask(HomeFragment.this).execute(0);
                    break;
                case 15:
                    recommendItems = new ArrayList<ProductInfo>();
                    recommendAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    public String getPageName() {
        return "Home";
    }

    /** Deals show only when the served configuration names a hot deals feed. */
    boolean isDealsEnabled() {
        // An empty deals URL turns the section off; length() is called directly, so getDealsURL
        // must not return null.
        return ScannerUtils.getDealsURL().length() > 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home_ui, container, false);
        // Full images show a white stub while loading and the no-image drawable for a missing or
        // failed URI, cached in memory and on disk; thumbnails skip the stub and the disk cache.
        imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.solid_white)
                .showImageForEmptyUri(R.drawable.barcode_scan_no_image).showImageOnFail(R.drawable.barcode_scan_no_image)
                .cacheInMemory(true).cacheOnDisc(true).build();
        thumbnailOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.barcode_scan_no_image)
                .showImageOnFail(R.drawable.barcode_scan_no_image).cacheInMemory(true).build();

        historyAdapter = new BarcodeHistoryAdapter(this, getActivity());
        // Loaded before the adapter is set on its list so the first layout already has the
        // history.
        historyAdapter.reloadHistory();
        dealsAdapter = new DealsAdapter(this, getActivity());
        recommendAdapter = new RecommendAdapter(this, getActivity());

        ListView historyList = (ListView) rootView.findViewById(R.id.homeHistoryList);
        historyList.setAdapter(historyAdapter);
        // Each history row carries its barcode in its view tag; the click marks the detail page as
        // entered from here and hands that code to MainActivity.
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MainActivity) getActivity()).productDetailFrom = DetailMode.Enter;
                ((MainActivity) getActivity()).dealBarCode((String) view.getTag());
            }
        });
        ListView dealsList = (ListView) rootView.findViewById(R.id.homeDealsList);
        dealsList.setAdapter(dealsAdapter);
        dealsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes deals directly, so the adapter's rows must match that list
                // one to one.
                openLink(deals.get(position).link, deals.get(position).title);
            }
        });
        ListView recommendList = (ListView) rootView.findViewById(R.id.homeRecommendList);
        recommendList.setAdapter(recommendAdapter);
        recommendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openLink(recommendItems.get(position).getProductURL(), recommendItems.get(position).getTitle());
            }
        });

        // With no feed configured, nothing is fetched and the deals list stays empty.
        if (isDealsEnabled()) {
            load(ScannerUtils.getDealsURL(), true);
        }
        load(recommendURL, false);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scans made since the page was built show up when it comes back.
        historyAdapter.reloadHistory();
        historyAdapter.notifyDataSetChanged();
    }

    private void openLink(String url, String title) {
        FragmentJumpTarget target = new FragmentJumpTarget();
        target.url = url;
        target.title = title;
        ((MainActivity) getActivity()).fragJumpMgr.jumpTo(target);
    }

    /** Fetches one feed off the main thread; only HTTP 200 counts as loaded. */
    private void load(final String url, final boolean isDeals) {
        // One new thread per feed; the two feeds load in parallel and either may finish first.
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Any other status, or any exception while connecting or reading the status,
                    // falls through to the failure message.
                    if (connection.getResponseCode() == 200) {
                        if (isDeals) {
                            dealsResponse = connection;
                        } else {
                            recommendResponse = connection;
                        }
                        // Returns so the failure message below is sent only when no connection was
                        // kept.
                        handler.sendEmptyMessage(isDeals ? 10 : 14);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The state object rides in msg.obj; the handler above does not read it.
                handler.sendMessage(handler.obtainMessage(isDeals ? 11 : 15,
                        isDeals ? DealsState.dealsNoConnection : RecommendState.recommendNoConnection));
            }
        }.start();
    }
}
