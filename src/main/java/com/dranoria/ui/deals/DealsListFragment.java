/*
 * Fetches deals from url with a UrlLoader as soon as the views are set up, parses the response
 * into Deal objects and shows them through a DealsListAdapter. The loader callbacks only post
 * messages to a Handler. The handler ends the refresh, then either parses the deals or shows the
 * error, and then turns on pull-from-start so later pulls call loadDeals again. The deals list,
 * the adapter and the current request are shared state that each load replaces. An empty result or
 * a failure swaps in a fresh adapter in modeEmpty that holds one of two pre-inflated views.
 */
package com.dranoria.ui.deals;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ihandysoft.barcode.R;
import com.tormerio.analytics.HSAnalytics;
import com.tormerio.push.BaseFragment;
import com.tormerio.remote.UrlLoader;
import com.tormerio.remote.UrlLoaderCallback;
import com.tormerio.util.Logger;
import com.dranoria.MainActivity;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.deal.Deal;
import com.dranoria.deal.DealParser;
import com.dranoria.ui.deals.detail.DealSaveClickListener;
import com.dranoria.ui.helper.FragmentJumpTarget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the deals fetched from url in a pull-to-refresh list. The "no deals" and connection-error
 * states are drawn as a single row by a DealsListAdapter in modeEmpty.
 */
public class DealsListFragment extends BaseFragment {
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	ArrayList deals;
	
	// ui components
	
	LinearLayout loadingView;
	PullToRefreshListView pullToRefresh;
	ListView listView;
	
	/**
	 * Rebuilt from the current deals list each time updateList shows deals.
	 */
	DealSaveClickListener dealClickListener;
	/**
	 * Both views are inflated once in onCreateView and reused by showEmptyState as the single row
	 * of the empty-mode adapter.
	 */
	View noDealsView;
	View errorView;
	DealsListAdapter adapter;
	private View rootView;
	
	// variables
	
	UrlLoader dealsRequest;
	DisplayImageOptions imageOptions;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public void setFilterValue(String value) {
		// Also returned as the page name, so set it before getPageName is read; it defaults to an
		// empty string.
		filterValue = value;
	} 
	
	@Override
	public void popFragment() {
		// Drops the reference to the current request before the fragment is popped.
		dealsRequest = null;
		super.popFragment();
	}
	
	@Override
	public String getPageName() {
		return filterValue;
	}
	
	private String filterValue = "";
	/////////////////////////////////////////////////////////////////////////////
	public String url = "";
	/**
	 * sourceType and filterId only feed the analytics extras logged when a deal row is clicked; a
	 * sourceType of "categories" or "stores" decides which key filterId is stored under.
	 */
	public String sourceType = "";
	public String filterId = "";
	
	@SuppressLint("UseSparseArrays")
	Map indexMap = new HashMap();
	
	//////////////////////////////////////////////////////////////////////
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	
	Bundle savedInstanceState) {
		
		// Inflated first, because initViews looks up the pull-to-refresh list inside rootView.
		rootView = inflater.inflate(R.layout.deals_listview_ui, container, false);
		
		// Shows a white stub while an image loads and a no-image placeholder when the URI is empty
		// or loading fails; images are cached in memory and on disc.
		DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder().showStubImage(
				R.drawable.solid_white).showImageForEmptyUri(R.drawable.barcode_scan_no_image).showImageOnFail(R.drawable.barcode_scan_no_image);
		optionsBuilder.cacheInMemory(true);
		optionsBuilder.cacheOnDisc(true);
		imageOptions = optionsBuilder.build();

		// setup all ui components holding page 

		initViews();

		// Inflated with no parent; showEmptyState later passes one of them to the adapter.
		noDealsView = inflater.inflate(R.layout.deals_no_deals_found_content, null);
		errorView = inflater.inflate(R.layout.deals_connection_error_content, null);
		TextView noDealsFound = (TextView) noDealsView.findViewById(R.id.textView1);
		noDealsFound.setTypeface(ScannerUtils.quinaryTypeface);

		TextView connectionError = (TextView) errorView.findViewById(R.id.textView1);
		connectionError.setTypeface(ScannerUtils.quinaryTypeface);
		
		return rootView;
	}
	
	/**
	 * DealsListAdapter compares its mode against these values. Its default mode of 1 equals
	 * modeDeals.
	 */
	final int modeDeals = 1; 
	final int modeEmpty = 2;
	
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Message codes for handler: the loader callbacks send msgLoaded on success and msgFailed on
	 * error.
	 */
	final int msgLoaded = 10;
	final int msgFailed = 11;
	final int msgRetry = 12;
	
	/**
	 * Built with the no-argument constructor, so messages run on the thread that constructed the
	 * fragment and the loader callbacks never touch views themselves.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case msgLoaded:  
					// Stops the refresh spinner before the list is rebuilt; moving the mode from
					// DISABLED to PULL_FROM_START afterwards is what enables pulling after the
					// first load.
					pullToRefresh.onRefreshComplete();
					parseDeals();
					pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				break;
				case msgFailed:
					// Same sequence as a success, except that the adapter is replaced by the
					// connection-error row.
					pullToRefresh.onRefreshComplete();
					showConnectionError();
					pullToRefresh.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	final void loadDeals() {
		// Each load makes a new loader and overwrites dealsRequest, and parseDeals later reads the
		// response stream from it.
		dealsRequest = new UrlLoader();
		dealsRequest.setListener(new UrlLoaderCallback() {

			@Override 
			public void onLoaded(UrlLoader loader) {
				Message msg = new Message();
				msg.what = msgLoaded;
				handler.sendMessage(msg);
			}

			@Override
			public void onLoadFailed(UrlLoader loader, Exception e) {
				e.printStackTrace();
				Logger.logDebug("OUTPUT", "connection errors:");
				Message msg = new Message();
				msg.what = msgFailed;
				handler.sendMessage(msg);
			}
			
		});
		
		// url must already be set, since initViews calls this method during onCreateView.
		dealsRequest.load(url);
		
	}
	
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(MainActivity.LAYOUT_INFLATER_SERVICE);
		// Set as the list's empty view, so it shows while no adapter has rows, as during the first
		// load.
		loadingView = (LinearLayout)inflater.inflate(R.layout.deals_subview_loading_ui ,null);
		
		pullToRefresh = (PullToRefreshListView) rootView.findViewById(R.id.pullToRefreshListView);
		pullToRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshBase refreshView) {
				loadDeals();
			}

		});
		
		// The inner ListView receives the adapters and the clicks; the pull-to-refresh wrapper
		// adds a header row above them.
		listView = (ListView) pullToRefresh.getRefreshableView();
		 
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				
				// Rows in modeEmpty are the no-deals or error view and ignore clicks.
				if(adapter.getMode() == modeDeals) {
					
					// Example: sourceType "stores" with filterId "12" logs From=stores and
					// Store=12; any other sourceType logs only From.
					Map extras = new HashMap();
					extras.put("From", sourceType);
					if ( sourceType.equals("categories"))
						extras.put("Categ", filterId);
					else 
						if ( sourceType.equals("stores") )
							extras.put("Store", filterId);
					 			
					 HSAnalytics.getInstance().logEvent("Deals_Item_Clicked", extras);
					
					Logger.logDebug("OUTPUT", "clicked position " + position);
					// the first row of the list is the pull-to-refresh header
					Deal targetDeal = (Deal)deals.get(position - 1);
					// Opens the deal's link under its title through the activity's jump manager;
					// getActivity is cast to MainActivity, so this fragment must live in that
					// activity.
					FragmentJumpTarget jumpTarget = new FragmentJumpTarget();
					jumpTarget.url = targetDeal.link;
					jumpTarget.title = targetDeal.title;
					((MainActivity) getActivity()).fragJumpMgr.jumpTo(jumpTarget);
				}
				
			}
			
		});
		
		pullToRefresh.setEmptyView(loadingView);
		
		// Pulling stays off until the first response arrives, so the user cannot start a second
		// load during the first.
		pullToRefresh.setMode(PullToRefreshBase.Mode.DISABLED);
		
		loadDeals();
	}
	
	public void parseDeals() {

		String html = "";
		try {
			// If reading fails, html stays empty and dealsRequest keeps the loader; the empty
			// string is still handed to the parser.
			html = ScannerUtils.streamToString(dealsRequest.getStream(), "UTF-8");
			dealsRequest = null;
		} catch (Exception e) {
			e.printStackTrace();
		}

		DealParser parser = new DealParser();
		deals = parser.parseDeals(html);

		if (deals.size() != 0) {
			
			// Deals with a null keyword are collected first and removed afterwards, so removing
			// them does not shift the indices the first loop walks.
			ArrayList garbageDeals = new ArrayList();
			for (int i = 0; i < deals.size(); i++) {
				Deal target = (Deal)deals.get(i);
				if( target.keyword == null ) garbageDeals.add(target);
			}
			
			for (int i = 0; i < garbageDeals.size(); i++) {
				// remove(Object) drops the first element equal to the collected deal.
				deals.remove(garbageDeals.get(i));
			}

			
		} else {
			showEmptyState(DealsError.dealsErrorNoDeals);
		}
		
		// Catches lists that filtering emptied. Example: 3 parsed deals, all with a null keyword,
		// shrink to 0, and updateList takes its no-deals branch.
		updateList(0);
	}
	
	public void showConnectionError() {
		Logger.logDebug("OUTPUT", "connection error ");
		showEmptyState(DealsError.dealsErrorNoConnection);
	}
	
	private final void showEmptyState(DealsError error) {
		// The old adapter is cleared before it is replaced, so its rows go away even when listView
		// is still null below.
		if(adapter  != null) {
			adapter.clear();
		}
		
		View errorView = null;
		
		// Any other error value leaves errorView null, yet an empty-mode adapter is still built.
		if(error == DealsError.dealsErrorNoDeals)
		{
			errorView = noDealsView;
		} else if (error == DealsError.dealsErrorNoConnection)
		{
			errorView = this.errorView;
		}
		
		adapter = new DealsListAdapter(this);
		adapter.setMode(modeEmpty, errorView);
		
		// listView is only set once initViews has run.
		if (listView != null) {
			listView.setAdapter(adapter);
		}
		
		adapter.notifyDataSetChanged();
	} 
	
	private final void updateList(int mode) {
		if (deals != null && deals.size() > 0) {

			// A fresh adapter replaces whatever was shown, including an empty-mode one; its
			// default mode is modeDeals, so row clicks open deals.
			dealClickListener = new DealSaveClickListener(deals);
			adapter = new DealsListAdapter(this);
			listView.setAdapter(adapter);
			 
		} else {
			showEmptyState(DealsError.dealsErrorNoDeals);
		}
	}
}
