/*
 * Shows paged title-search results in a list with a load-more footer. search and loadMore each ask
 * the SearchManager singleton for a single page, and onCreateView registers this fragment as that
 * manager's listener. resultHandler turns MSG_RESULTS, MSG_EMPTY and MSG_ERROR messages into
 * appended rows, a "No Result Found." panel or a "No Connection." panel. Each result is kept
 * twice, as a SearchResultItem in searchResults and as a display map in items that ResultAdapter
 * renders, so the two lists must stay the same length and order. setKeyword resets the paging and
 * both lists before a new search.
 */
package com.dranoria.ui.titlesearch;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ihandysoft.barcode.R;
import com.tormerio.analytics.HSAnalytics;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;
import com.dranoria.commons.analytics.SessionHolder;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.search.SearchManager;
import com.dranoria.search.SearchResultItem;
import com.dranoria.ui.detail.DetailMode;
import com.dranoria.ui.detail.ProductDetailFragment;
import com.dranoria.ui.helper.BackgroundHelper;
import com.dranoria.ui.helper.FragmentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TitleSearchFragment extends BaseFragment {

	public TextView networkErrorTips;
	public final String noResultText = "No Result Found.";
	public final String noConnectionText = "No Connection.";

	private LinearLayout loadingView = null;
	private View rootView = null;
	public ListView listView = null;

	/**
	 * Raw results, index-aligned with items; a row tap reads the barcode from here by position.
	 */
	public ArrayList searchResults = new ArrayList();
	ResultAdapter resultAdapter = new ResultAdapter(this);
	/**
	 * Display maps keyed titlesearchitem_image, titlesearchitem_text and titlesearchitem_url, read
	 * by ResultAdapter.
	 */
	public ArrayList items = new ArrayList();

	/**
	 * Cancelled at the start of each search when non-null.
	 */
	SessionHolder searchCallback = null;
	final int imageLoadedWhat = 1000;
	com.dranoria.search.SearchManager searchManager = null;

	public String searchKeyword = null;
	private String currentKeyword = null;
	/**
	 * The 1-based page that was last requested; only setKeyword resets it to 1.
	 */
	private int pageIndex = 1;
	private final int maxPageIndex = 50;
	/**
	 * Taken from the results of the latest page and compared with pageIndex to decide whether the
	 * footer stays.
	 */
	private int totalPages = 1;

	DisplayImageOptions imageOptions;

	private Button loadMoreButton = null;
	private ProgressBar loadMoreProgress = null;
	View footerView = null;

	private LinearLayout noResultLayout = null;
	private TextView loadMoreText = null;

	@Override
	public String getPageName() {
		// This is the keyword last given to setKeyword, and it is null until then.
		return currentKeyword;
	}

	@Override
	public void onItemSelected(FragmentType type) {
		super.onItemSelected(type);
		// Selecting this screen re-runs the stored keyword at the current pageIndex; a null or
		// empty keyword does nothing.
		if (FragmentType.TitleSearchFragment == type) {
			if (searchKeyword != null && searchKeyword.length() > 0) {
				search(searchKeyword);
			}
		}
	}

	@SuppressLint("HandlerLeak")
	public Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == imageLoadedWhat) {
				Log.d("DDD", "The images are back now2!");
				// msg.arg1 is a row index, and the bounds check drops messages for rows that a
				// later setKeyword has cleared. When the check passes, the handler copies that
				// result's thumbnail into its display map and redraws.
				if (resultAdapter != null && msg.arg1 < items.size()) {
					Log.d("DDD", "The images are back now!");
					((Map) items.get(msg.arg1)).put("titlesearchitem_image",
							((SearchResultItem) searchResults.get(msg.arg1)).thumbnail);
					resultAdapter.notifyDataSetChanged();
				}
			}

			super.handleMessage(msg);
		}
	};

	public final int MSG_ERROR = 1;
	public final int MSG_RESULTS = 2;
	public final int MSG_EMPTY = 3;

	@SuppressLint("HandlerLeak")
	public Handler resultHandler = new Handler() {
		@Override
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.what == MSG_ERROR) {
				showNoConnection();
			} else if (msg.what == MSG_RESULTS) {
				showResults((ArrayList<SearchResultItem>) msg.obj);
			} else if (msg.what == MSG_EMPTY) {
				showNoResult();
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Appends rather than replaces, so successive pages accumulate in both lists.
	 */
	public void showResults(ArrayList<SearchResultItem> results) {
		HSAnalytics.getInstance().logSimpleEvent("TitleSearch_Succeed");
		for (int n = 0; n < results.size(); ++n) {
			searchResults.add(results.get(n));
		}

		loadMoreProgress.setVisibility(View.GONE);
		loadMoreText.setText("Load More");

		for (SearchResultItem item : results) {
			// totalPages ends as the last item's value; an empty list leaves the previous value in
			// place.
			totalPages = item.totalPages;
			HashMap tmpitem = new HashMap();
			tmpitem.put("titlesearchitem_image", null);
			tmpitem.put("titlesearchitem_text", item.title);
			tmpitem.put("titlesearchitem_url", item.imageLink);

			items.add(tmpitem);
		}

		Log.d("FFF", "The total pages is " + totalPages);
		// With totalPages 3, after page 1 or 2 the footer is added if it is absent, and after page
		// 3 it is removed, which ends load-more.
		if (pageIndex >= totalPages) {
			if (listView.getFooterViewsCount() > 0) {
				listView.removeFooterView(footerView);
			}
		} else {
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(footerView);
			}
		}

		resultAdapter.notifyDataSetChanged();
	}

	/**
	 * Resets to page 1 and clears both lists without starting a search, so call search afterwards.
	 */
	public void setKeyword(String keyword) {
		searchKeyword = keyword;
		pageIndex = 1;
		currentKeyword = keyword;
		if (items != null) {
			searchResults.clear();
			items.clear();
			resultAdapter.notifyDataSetChanged();
			if (listView != null) {
				listView.setStackFromBottom(false);
			}
		}
	}

	public void search(String keyword) {
		if (keyword == null) {
			return;
		}

		HSAnalytics.getInstance().logSimpleEvent("Title_Search_Start");
		Log.d("FFF", "The start search has been called!");
		
		// Stops a session that is still pending so that its results cannot mix with the new
		// keyword.
		if (searchCallback != null) {
			searchCallback.cancel();
		}

		noResultLayout.setVisibility(View.GONE);
		// Posted so that it runs on a later pass of the UI thread, after the notifyDataSetChanged
		// below.
		listView.post(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(0);
			}
		});

		resultAdapter.notifyDataSetChanged();

		searchManager = SearchManager.getInstance();
		// A false return means the request could not be started, and it is shown at once as no
		// connection.
		if (!searchManager.search(keyword, ScannerUtils.getCountryCode(), pageIndex)) {
			showNoConnection();
		}
	}

	@Override
	public void popFragment() {
		((MainActivity) AppUtils.currentActivity).slidingMenuFragment.resetSelection();
		((MainActivity) AppUtils.currentActivity).fragJumpMgr
				.jumpTo(((MainActivity) AppUtils.currentActivity).homeFragment,
						FragmentType.HomeFragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registered before the views exist, while the search call further down needs the views
		// found below.
		SearchManager.getInstance().listener = this;

		rootView = inflater.inflate(R.layout.titlesearch_main_ui, container,
				false);
		listView = (ListView) rootView.findViewById(R.id.title_search_listview);
		// A transparent cache color hint keeps the layout background visible while the list
		// scrolls.
		listView.setCacheColorHint(0);
		imageOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.solid_white).
				showImageForEmptyUri(R.drawable.barcode_scan_no_image)
				.showImageOnFail(R.drawable.barcode_scan_no_image).cacheInMemory(true).cacheOnDisc(true).build();
		listView.setStackFromBottom(false);

		loadingView = (LinearLayout) rootView
				.findViewById(R.id.titlesearch_loading);
		// The list shows loadingView while the adapter is empty, which covers the wait for the
		// first page.
		listView.setEmptyView(loadingView);

		noResultLayout = (LinearLayout) rootView
				.findViewById(R.id.title_search_no_result_layout);
		networkErrorTips = (TextView) noResultLayout
				.findViewById(R.id.titlesearch_network_error_tips);
		networkErrorTips.setTypeface(ScannerUtils.quinaryTypeface);

		// Inflated without a parent so that showResults and showNoResult can add and remove it
		// from the list repeatedly.
		footerView = (RelativeLayout) inflater.inflate(
				R.layout.titlesearch_footview, null);
		loadMoreProgress = (ProgressBar) footerView
				.findViewById(R.id.titlesearch_loadmore_progress);
		loadMoreText = (TextView) footerView.findViewById(R.id.load_more_text);
		loadMoreButton = (Button) footerView
				.findViewById(R.id.title_search_load_more);
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				loadMore();
			}
		});

		setupListView();

		// Runs a keyword that was set before the view existed.
		if (searchKeyword != null && searchKeyword.length() > 0) {
			search(searchKeyword);
		}

		return rootView;
	}

	@Override
	public void refreshUi() {
		super.refreshUi();
		BackgroundHelper.refresh();
	}

	/**
	 * Rebuilds items from searchResults so that rows survive re-creation of the view; it relies on
	 * the views found in onCreateView. The adapter reads owner.items on each call, so replacing
	 * the list object is seen.
	 */
	public void setupListView() {
		listView.setVisibility(View.VISIBLE);
		noResultLayout.setVisibility(View.GONE);

		items = new ArrayList();
		items.clear();
		for (SearchResultItem item : (ArrayList<SearchResultItem>) searchResults) {
			HashMap tmpitem = new HashMap();
			tmpitem.put("titlesearchitem_image", null);
			tmpitem.put("titlesearchitem_text", item.title);
			tmpitem.put("titlesearchitem_url", item.imageLink);

			items.add(tmpitem);
		}

		// On older Android versions addFooterView must be called before setAdapter.
		listView.addFooterView(footerView);
		listView.setAdapter(resultAdapter);
		resultAdapter.notifyDataSetChanged();

		if (listView != null) {
			listView.setStackFromBottom(false);
		}

		// A tap opens a new product detail screen in Enter mode for that result's ean and logs the
		// start of the search.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView arg0, View arg1, int position,
					long arg3) {
				// position is the row position and indexes searchResults directly, since no header
				// view is added.
				Log.d("FFF", "The title search barcode is "
						+ ((SearchResultItem) searchResults.get(position)).ean);

				((MainActivity) getActivity()).productDetail_fragment = new ProductDetailFragment();
				((MainActivity) getActivity()).productDetail_fragment
						.setBarcode(((SearchResultItem) searchResults.get(position)).ean);
				((MainActivity) getActivity()).productDetail_fragment.detailMode = DetailMode.Enter;
				((MainActivity) getActivity()).fragJumpMgr
						.jumpTo(((MainActivity) getActivity()).productDetail_fragment);

				Map<String, String> params = new HashMap<String, String>();
				params.put("From", "Enter");
				params.put("CountryCode", ScannerUtils.getCountryCode());
				HSAnalytics.getInstance().logEvent("Search_Start", params);
			}
		});

		// Runs after layout and shows the footer when every row fits. For example, if rows 0 to 9
		// are visible the difference is 9, and with 8 rows the check 7 <= 9 holds.
		listView.post(new Runnable() {
			@Override
			public void run() {
				int lastViewableRow = listView.getLastVisiblePosition()
						- listView.getFirstVisiblePosition();
				if (resultAdapter.getCount() - 1 <= lastViewableRow) {
					footerView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void showNoConnection() {
		noResultLayout.setVisibility(View.VISIBLE);
		networkErrorTips.setText(noConnectionText);
		listView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * When rows are already shown, an empty page only means there are no more pages, so the footer
	 * is removed and the list stays. When there are no rows, the no-result panel replaces the
	 * list.
	 */
	public void showNoResult() {
		if (items.size() > 0) {
			resultAdapter.notifyDataSetChanged();
			listView.removeFooterView(footerView);
		} else {
			noResultLayout.setVisibility(View.VISIBLE);
			networkErrorTips.setText(noResultText);
			listView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
		}
	}

	/**
	 * Past maxPageIndex no request is made: at page 50 the increment gives 51 and the method ends.
	 */
	public void loadMore() {
		pageIndex++;

		if (pageIndex <= maxPageIndex) {
			Log.d("DDD", "The search index is " + pageIndex);
			// A request that cannot be started keeps the page counter and is shown as search shows it.
			if (!searchManager.search(searchKeyword, ScannerUtils.getCountryCode(),
					pageIndex)) {
				pageIndex--;
				showNoConnection();
				return;
			}

			// The footer switches to its loading state here, and showResults switches it back.
			loadMoreProgress.setVisibility(View.VISIBLE);
			loadMoreText.setText("Loading");
		}
	}
}
