/*
 * Shows the stores that carry a scanned product, grouped by source, on two swipeable pages: an
 * expandable list and a map. onCreateView runs first and sets savedState and rootView, then
 * setupViews builds both pages, places one marker per store and centres the camera on their mean
 * position, and buildGroups fills and sorts the list. Both read resultsBySource and
 * productsBySource under lock and skip any source that has no products. Tapping a list row or a
 * map marker opens the same store detail dialog.
 */
package com.dranoria.ui.detail;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.Logger;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.barcode.search.StoreInfo;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.ui.deals.detail.DealsPagerAdapter;
import com.dranoria.ui.helper.widget.TabPageIndicatorEx;
import com.dranoria.ui.helper.widget.UnderlinePageIndicatorEx;

import android.support.v4.view.ViewPager.OnPageChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LocalStoreFragment extends BaseFragment implements
		GoogleMap.OnMarkerClickListener {
	
	@Override
	public String getPageName() {
		return "Local Stores";
	}
	
	View rootView;
	ExpandableListView listView;
	MapView mapView;
	
	/**
	 * Keyed by source name; each value is an ArrayList of StoreInfo. setupViews and buildGroups
	 * iterate it while holding its lock.
	 */
	public Map resultsBySource;
	/**
	 * Keyed by source name like resultsBySource; each value is an ArrayList whose first
	 * ProductInfo supplies that source's price, currency and product URL.
	 */
	public Map productsBySource;

	ListMode listMode;
	ViewPager viewPager;
	DealsPagerAdapter pagerAdapter;
	TabPageIndicatorEx tabIndicator;
	UnderlinePageIndicatorEx underlineIndicator;
	Bundle savedState;
	
	/**
	 * One HashMap per source, built by buildGroups: sourceName, lowestPrice (formatted or empty),
	 * comparePrice (Float sort key), toolowtodisplay, count (as a String) and lst (the source's
	 * StoreInfo list). It is replaced on every rebuild, and both the adapter and the child click
	 * listener read it by position.
	 */
	ArrayList groups;
	
	/**
	 * Parallel to mapResults: the marker at index i belongs to the store at index i, which is how
	 * onMarkerClick finds its store.
	 */
	ArrayList markers = new ArrayList(); //marker
	ArrayList mapResults = new ArrayList();

	private void setupViews()
	{
		listView = new ExpandableListView(getActivity());
		listView.setDivider(null);
		listView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Looks the store up by the same group and child positions the adapter draws from, so
		// groups must still be the list the current adapter was built on.
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					StoreInfo result = (StoreInfo)((ArrayList)((HashMap)groups.get(groupPosition)).get("lst")).get(childPosition);
					
					String phone = result.getPhone();
					String distance = String.valueOf(result.getDistance());
					// Stays empty when the source has no product list, and the dialog then gets an
					// empty URL.
					String productURL = "";
		    		synchronized (productsBySource) {
			    		if (productsBySource.get(result.getSource()) == null)
						{
			    			Logger.logError("OUTPUT", "WARN!!! resultDictionary lost : " + result.getSource());
			    		}
			    		else
			    		{
			    			productURL = ((ProductInfo)((ArrayList)productsBySource.get(result.getSource())).get(0)).getProductURL();
			    		}
		    		}
		    		StoreDialogBuilder dialogBuilder = new StoreDialogBuilder(getActivity());
					final StoreDetailDialog dialog = dialogBuilder.buildDialog(phone, distance, result.getSource(), productURL, result.getLat(), result.getLng());
					Window window = dialog.getWindow();
					window.setGravity(Gravity.CENTER);
					window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
					        ViewGroup.LayoutParams.WRAP_CONTENT);
					dialog.show();

					// Returning false leaves the click unconsumed.
					return false;
				}
			}
		);
		// Without Play Services no map is made and mapView stays null, which the lifecycle methods
		// check for.
		if(ScannerUtils.isGooglePlayServicesInstalled())
		{
			mapView = new MapView(getActivity());
			// savedState comes from onCreateView, which sets it before calling here.
			mapView.onCreate(savedState);
			mapView.onResume();
			// Clearing both lists together keeps them index-aligned if the map is built again.
			markers.clear();
			mapResults.clear();
			try
			{
				MapsInitializer.initialize(getActivity());
				mapView.getMap().setOnMarkerClickListener(this);
				// The sums are floats; three stores at latitudes 40.0, 41.0 and 42.0 give a camera
				// latitude of 41.0.
				float sumLat = 0, sumLng = 0, meanLat, meanLng;
				int count = 0;
	    		synchronized (resultsBySource) {
					for (Map.Entry<String, ArrayList> entry : (Set<Map.Entry<String, ArrayList>>) resultsBySource.entrySet()) {
						ArrayList resultList = entry.getValue();
			    		if (productsBySource.get(entry.getKey()) == null)
						{
			    			Logger.logError("OUTPUT", "WARN!!! resultDictionary lost : " + entry.getKey());
			    			continue;
			    		}
					    for (int i = 0; i < resultList.size(); i++) {
					    	StoreInfo result = (StoreInfo) resultList.get(i);
					    	float lat = result.getLat();
					    	float lng = result.getLng();
							Marker marker = mapView.getMap().addMarker(
									new MarkerOptions()
											.position(
													new LatLng(lat, lng))
											.title(result.getAddress()));
							markers.add(marker);
							mapResults.add(result);
							count++;
							sumLat += lat;
							sumLng += lng;
					    }
					}
					
		            // With no markers this is 0/0, which is NaN in float arithmetic.
		            meanLat = sumLat/count;			
		            meanLng = sumLng/count;
	    		}
	    		
				// Without a marker there is no mean, and the camera stays where it is.
				if (count > 0) {
					mapView.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(
			                new LatLng(meanLat, meanLng), 11.722f));
				}
			}
			catch (GooglePlayServicesNotAvailableException e)
			{
				e.printStackTrace();
			}
		}
		
		pagerAdapter = new DealsPagerAdapter(this);
		// Titles and views pair by index, so page 0 is the list and page 1 the map.
		pagerAdapter.setData(new String[] {"LIST", "MAP"}, new View[] {listView, mapView});
		
		viewPager = (ViewPager) rootView.findViewById(R.id.pager);
		underlineIndicator = (UnderlinePageIndicatorEx) rootView
				.findViewById(R.id.tabPageUnderlineIndicator);
		tabIndicator = (TabPageIndicatorEx) rootView
				.findViewById(R.id.tabPageIndicator);
		tabIndicator.setTypeFace(ScannerUtils.quinaryTypeface);
		tabIndicator.setTypeFaceColor(getResources().getColor(R.color.ui_sliding_menu_text_color));
		viewPager.setAdapter(pagerAdapter);
		tabIndicator.setViewPager(viewPager);
		underlineIndicator.setViewPager(viewPager);
		underlineIndicator.setFades(false);

		// The underline indicator is registered as the tab indicator's page-change listener, so
		// page events pass through it.
		tabIndicator.setOnPageChangeListener(underlineIndicator);
		underlineIndicator.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Logger.logDebug("OUTPUT", "onpage selected");
				switch(position) {
					case 0 :
						buildGroups();
						break;
					case 1 :
						break;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				Logger.logDebug("OUTPUT", "onPageScrolled:" + positionOffset);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == 0) {
					Logger.logDebug("OUTPUT", "onPageScrollStateChanged: IDLE");
				} else if (state == 1) {
					Logger.logDebug("OUTPUT",
							"onPageScrollStateChanged: dragging");
				} else {
					Logger.logDebug("OUTPUT",
							"onPageScrollStateChanged: SCROLL_STATE_SETTLING");
				}
			}
		});
		
	    
		// Runs on every layout pass and is never removed, so the underline keeps matching the
		// tab's current width and left edge.
		viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				int width = tabIndicator.getTabWidth();
				int left = tabIndicator.getTabLeft();
				underlineIndicator.setIndicatorBounds(width, left);
			}
		});
		
	}
	
	//FOR LIST
	final void buildGroups()
	{
		// Rebuilds the list from scratch: one group per source that has products and at least one
		// store, sorted by price, then a new adapter. listView must already exist, so setupViews
		// has to run before this.
		groups = new ArrayList();
		
		synchronized (resultsBySource) {
			for (Map.Entry<String, ArrayList> entry : (Set<Map.Entry<String, ArrayList>>) resultsBySource.entrySet()) {
				String sourceName = entry.getKey();
				ArrayList resultList = entry.getValue();
	    		if (productsBySource.get(entry.getKey()) == null)
				{
	    			Logger.logError("OUTPUT", "WARN!!! resultDictionary lost : " + entry.getKey());
	    			continue;
	    		}
		    	// Only the first ProductInfo of a source is used for its price and currency.
		    	ProductInfo productInfo = (ProductInfo) ((ArrayList)productsBySource.get(entry.getKey())).get(0);
		    	float price = productInfo.getPrice();
		    	String currencyCode = productInfo.getCurrencyCode();
		    	
				int count = 0;
		    	ArrayList storeLst = new ArrayList();
			    for (int i = 0; i < resultList.size(); i++) {
					StoreInfo clientResult = (StoreInfo) resultList.get(i);
				    storeLst.add(clientResult);
			    	count++;
			    }
				// A source with an empty store list gets no group.
				if (count == 0) continue;
				
				String lowestPrice = "";

				// 1e30 marks a price that is not shown
		    	if (price == 1e30f)
		    	{
		    		price = 0;
		    	}
		    	else
				{
			    	Logger.logDebug("OUTPUT", sourceName);
					lowestPrice = ScannerUtils.formatCurrency(price, currencyCode,
							ScannerUtils.getCountryCode());
				}

				HashMap group = new HashMap();
				group.put("sourceName", sourceName);
				// A price of 0 or less, including a hidden one, gets an empty lowestPrice and a
				// comparePrice of 0.
				if (price > 0)
				{
					group.put("toolowtodisplay", null);
					group.put("lowestPrice", lowestPrice);
					group.put("comparePrice", price);
				}
				else
				{
					group.put("toolowtodisplay", R.drawable.barcode_scan_to_low_to_display);
					group.put("lowestPrice", "");
					group.put("comparePrice", 0f);
				}
				group.put("count", String.valueOf(storeLst.size()));
				group.put("lst", storeLst);
				groups.add(group);
			}
		}
		Logger.logDebug("OUTPUT", "localstore assembledlst size:" + groups.size());

		abstract class DataComparator implements Comparator {
			public int compareByPrice(Map<String, Object> o1, Map<String, Object> o2){
			    return Float.compare((Float)o1.get("comparePrice"), (Float)o2.get("comparePrice"));
			}
		}
		
		// Sorts ascending by comparePrice, so groups without a shown price (0) come first; prices
		// 12.5, hidden and 3.0 end up as hidden, 3.0, 12.5.
		Collections.sort(groups,  new DataComparator() {
			  @SuppressWarnings("unchecked")
			  public int compare(Object o1, Object o2){
			    return compareByPrice((Map)o1, (Map)o2);
			  }
			});   

		
		listView.setAdapter(new BaseExpandableListAdapter() {
	    	
			public boolean hasStableIds() { 
				return true;
			}
			
			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}
			
			public int getChildrenCount(int groupPosition)
			{
				// Zero for a missing or empty list, otherwise the list's size.
				return ((ArrayList)(((HashMap)groups.get(groupPosition)).get("lst")) == null || 
						((ArrayList)(((HashMap)groups.get(groupPosition)).get("lst"))).size() < 1 ? 0 : 
							((ArrayList)(((HashMap)groups.get(groupPosition)).get("lst"))).size());
			}
			
			public Object getChild(int groupPosition, int childPosition)
			{
				ArrayList lst = (ArrayList)(((HashMap)groups.get(groupPosition)).get("lst"));
				return lst == null ? null : lst.get(childPosition);
			}
			
			public long getChildId(int groupPosition, int childPosition) {
		  		// The child position serves as its id, or -1 when the group has no list.
		  		return (ArrayList)(((HashMap)groups.get(groupPosition)).get("lst")) == null ? -1 : childPosition ;
			}
			
			public View getChildView(int groupPosition, int childPosition,
					boolean isLastChild, View convertView, ViewGroup parent) {
				// Inflates a new row on each call instead of reusing convertView, and returns null
				// when the child is missing.
				View v = getChild(groupPosition, childPosition) == null ? null : ((LayoutInflater) getActivity().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.local_result_list_subitem, null);
				
				if (v != null)
				{
					TextView txtAuthor = (TextView) v
							.findViewById(R.id.itemTxtAuthor);
					TextView txtPrice = (TextView) v
							.findViewById(R.id.itemTxtPrice);
			    	ImageView imgToolowTodisplay = (ImageView)v.findViewById(R.id.imgToolowTodisplay);

					StoreInfo clientResult = (StoreInfo) getChild(groupPosition, childPosition);

					txtAuthor.setText(clientResult.getAddress());
					txtAuthor.setTypeface(ScannerUtils.quinaryTypeface);
					// Shows the raw distance followed by the word miles, for example "2.5 miles".
					txtPrice.setText(clientResult.getDistance() + " miles");
					txtPrice.setTypeface(ScannerUtils.tertiaryTypeface);
					imgToolowTodisplay.setImageDrawable(null);
				}
				return v;
			}

			public Object getGroup(int groupPosition) {
				return groups.get(groupPosition);
			}
			
			public int getGroupCount() {
				return groups.size();
			}

			public long getGroupId(int groupPosition) {
				return groupPosition;
			}

			public View getGroupView(int groupPosition, boolean isExpanded,
					View convertView, ViewGroup parent) {
				// Rows are recycled: a null convertView is inflated once, and its fields are
				// overwritten on each call.
				if(convertView == null) {
					LayoutInflater inflater = (LayoutInflater)getActivity().
					        getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
					convertView = inflater.inflate(R.layout.online_result_list_item, null);
				}
				
		    	TextView txtAuthor= (TextView)convertView.findViewById(R.id.itemTxtAuthor);
		    	TextView txtAuthorSub= (TextView)convertView.findViewById(R.id.itemTxtAuthorSub);
		    	TextView txtPrice= (TextView)convertView.findViewById(R.id.itemTxtPrice);
		    	TextView txtCount= (TextView)convertView.findViewById(R.id.txtCount);
		    	ImageView imgExpand= (ImageView)convertView.findViewById(R.id.imgExpand);
		    	ImageView imgToolowTodisplay = (ImageView)convertView.findViewById(R.id.imgToolowTodisplay);
		    	
				// Typed as String values, but only the string keys sourceName and lowestPrice are
				// read through it.
				HashMap<String, String> group = (HashMap<String, String>) getGroup(groupPosition);
				
				txtAuthor.setText(group.get("sourceName"));
				txtAuthorSub.setText(group.get("sourceName"));

		    	txtAuthorSub.setTypeface(ScannerUtils.quaternaryTypeface);
		    	txtCount.setTypeface(ScannerUtils.quinaryTypeface);
		    	txtPrice.setTypeface(ScannerUtils.quinaryTypeface);
		    	
				txtPrice.setText(group.get("lowestPrice"));
		    	// An empty lowestPrice means the price is hidden or not above zero, so the too-low
		    	// image is shown in its place.
		    	if (txtPrice.getText().equals(""))
		    	{
		    		imgToolowTodisplay.setImageResource(R.drawable.barcode_scan_to_low_to_display);
		    	}
		    	else
		    	{
		    		imgToolowTodisplay.setImageDrawable(null);
		    	}
		    	
		    	txtAuthor.setVisibility(View.GONE);
		    	txtAuthorSub.setVisibility(View.VISIBLE);
		    	txtCount.setVisibility(View.VISIBLE);
		    	imgExpand.setVisibility(View.VISIBLE);
				
				// Uses the size of the store list directly, not the stored count string.
				txtCount.setText(String.valueOf(((ArrayList)(((HashMap)groups.get(groupPosition)).get("lst"))).size()) + " results");
				
				return convertView;
			}
		});
        listView.setGroupIndicator(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stored first because setupViews hands it to the MapView.
		savedState = savedInstanceState;
		rootView = inflater.inflate(
				R.layout.local_store_list_ui, container, false);
		
		listMode  = ListMode.showLst;
		this.setupViews();
		// Must follow setupViews, which creates the listView that this fills.
		buildGroups();

		return rootView;
	}

	/**
	 * The map follows the page's pause and resume, and ends with the page's view, as a MapView
	 * needs. setupViews resumes it already, so that it shows at once.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		if (mapView != null) {
			mapView.onDestroy();
		}
		super.onDestroyView();
	}


	@Override
	public boolean onMarkerClick(Marker marker) {
		Logger.logDebug("OUTPUT", "marker clicked");
		// Finds the clicked marker's index and takes the store at the same index of mapResults.
		for (int i = 0; i < markers.size(); i++)
		{
			if (((Marker)markers.get(i)).equals(marker))
			{
				StoreInfo result = (StoreInfo)mapResults.get(i);
				if (result != null)
				{
					String phone = result.getPhone();
					String distance = String.valueOf(result.getDistance());
					String productURL = "";
		    		synchronized (productsBySource) {
			    		if (productsBySource.get(result.getSource()) == null)
						{
			    			Logger.logError("OUTPUT", "WARN!!! resultDictionary lost : " + result.getSource());
			    		}
			    		else
			    		{
			    			productURL = ((ProductInfo)((ArrayList)productsBySource.get(result.getSource())).get(0)).getProductURL();
			    		}
		    		}
		    		StoreDialogBuilder dialogBuilder = new StoreDialogBuilder(getActivity());
					StoreDetailDialog dialog = dialogBuilder.buildDialog(phone, distance, result.getSource(), productURL, result.getLat(), result.getLng());
					Window window = dialog.getWindow();
					window.setGravity(Gravity.CENTER);
					window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
					        ViewGroup.LayoutParams.WRAP_CONTENT);
					dialog.show();
					
					// Returning true consumes the click, so the map skips its default move to the
					// marker and its info window.
					return true;
				}
				break;
			}
		}
		
		// An unknown marker, or a null store, falls back to the map's default handling.
		return false;
	}
}
