/*
 * Shows a scanned product's online offers in three swipeable tabs: all, new and used. Each tab is
 * an expandable list of groups built from the shared resultsBySource map. onCreateView inflates
 * the layout first. initViews then creates the three lists, wires their click listeners, counts
 * offers for the tab titles and hooks the pager to its indicators. Only after that does
 * buildGroups run once per tab, turning the map into sorted group maps in groupsByTab and
 * attaching a ResultListAdapter that reads those maps back.
 */
package com.dranoria.ui.detail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions.Builder;
import com.ihandysoft.barcode.R;
import com.tormerio.analytics.HSAnalytics;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.Logger;
import com.dranoria.MainActivity;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.commons.enums.ProductCondition;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.ui.deals.detail.DealsPagerAdapter;
import com.dranoria.ui.helper.FragmentJumpTarget;
import com.dranoria.ui.helper.widget.TabPageIndicatorEx;
import com.dranoria.ui.helper.widget.UnderlinePageIndicatorEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class OnlineResultFragment extends BaseFragment {

	ViewPager pager;
	DealsPagerAdapter pagerAdapter;

	TabPageIndicatorEx tabIndicator;
	UnderlinePageIndicatorEx underlineIndicator;

	ExpandableListView allList;
	ExpandableListView newList;
	ExpandableListView usedList;
	View contentView;

	TextView countText;
	ImageView toolowImage;
	
	DisplayImageOptions imageOptions;


	/**
	 * Decides how buildGroups forms groups. sortBySitePrice makes one group per source, with its
	 * offers as children, and attaches adapters. sortByItemPrice makes one flat group per offer
	 * and attaches none.
	 */
	SortOrder sortOrder = SortOrder.sortBySitePrice;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	/**
	 * Per-tab group lists, indexed by TAB_ALL, TAB_NEW and TAB_USED. Each entry is a HashMap with
	 * keys such as sourceName, source, lowestPrice, comparePrice, count, url and, in site mode,
	 * lst. ResultListAdapter reads these maps by the same key names, so a key renamed here must be
	 * renamed there too.
	 */
	ArrayList[] groupsByTab = new ArrayList[3];
	ResultListAdapter[] adaptersByTab = new ResultListAdapter[3];
	
	/**
	 * buildGroups also compares these tab indexes with ProductCondition ordinals, so they must
	 * follow that enum's order.
	 */
	final int TAB_ALL = 0;
	final int TAB_NEW = 1;
	final int TAB_USED = 2;

	/**
	 * Offers keyed by source name. It must be non-null before onCreateView, because buildGroups
	 * and initViews synchronize on it. Their locks only exclude writers that synchronize on the
	 * same map.
	 */
	public Map<String, ArrayList<ProductInfo>> resultsBySource;
	@Override
	public String getPageName() {
		return "Online Results";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflated first because initViews looks up the pager, the indicators and the count views
		// inside it.
		contentView = inflater.inflate(R.layout.online_result_ui, container, false);

		// display options for the product images shown in the result list
		imageOptions = new Builder().showStubImage( R.drawable.solid_white )
				.showImageForEmptyUri( R.drawable.barcode_scan_no_image ) 
				.showImageOnFail( R.drawable.barcode_scan_no_image ) .cacheInMemory( true ) 
				.cacheOnDisc( true ) .build();


		// Must run before buildGroups, which sets adapters on allList, newList and usedList, and
		// initViews is what creates them.
		initViews();

		((MainActivity) getActivity()).titleBar.setTitle("Online Results", false);

		buildGroups(TAB_ALL);
		buildGroups(TAB_NEW);
		buildGroups(TAB_USED);


		return contentView;

	}

	/**
	 * Rebuilds groupsByTab[tabId] from resultsBySource under the current sortOrder, sorts the
	 * groups by ascending comparePrice and, in site mode, attaches a new adapter to the matching
	 * list. An offer belongs to a tab when the tab is the all-condition one or when its condition
	 * ordinal equals tabId.
	 */
	private void buildGroups(int tabId) {
		
		groupsByTab[tabId] = new ArrayList<HashMap<String, Object>>();

		synchronized (resultsBySource) {

			for (Map.Entry<String, ArrayList<ProductInfo>> entry : resultsBySource.entrySet()) {
				String sourceName = entry.getKey();
				ArrayList<ProductInfo> products = entry.getValue();

				// Item mode: each matching offer becomes its own group, with its title as
				// sourceName and no lst, so the adapter gives it no children.
				if (sortOrder == SortOrder.sortByItemPrice) {
					for (int j = 0; j < products.size(); j ++) {
						ProductInfo pi = products.get(j);
						if (tabId == ProductCondition.HSBarcodeProductConditionAll.ordinal() || pi.getCondition().ordinal() == tabId) {
							HashMap<String, Object> map = new HashMap<String, Object>();
							map.put("sourceName", pi.getTitle());
							map.put("source", pi.getSource());
							
							// An offer with a zero or negative price gets the too-low drawable,
							// empty price text and comparePrice 0, so it sorts ahead of every
							// priced group.
							if (pi.getPrice() > 0) {
								map.put("toolowtodisplay", null);
								map.put("lowestPrice", ScannerUtils.formatCurrency(pi.getPrice(), pi.getCurrencyCode(), ScannerUtils.getCountryCode()));
								map.put("comparePrice", pi.getPrice());
							} else {
								map.put("toolowtodisplay", R.drawable.barcode_scan_to_low_to_display);
								map.put("lowestPrice", "");
								map.put("comparePrice", 0.0f);
							}
							
							map.put("count", "");
							map.put("countImg", null);
							map.put("url", pi.getProductURL());
							map.put("title", pi.getTitle());
							groupsByTab[tabId].add(map);
						}
					}
				} else if (sortOrder == SortOrder.sortBySitePrice) {
					// Site mode: collects this source's offers for the tab into lst while tracking
					// the lowest positive price and its currency code. 1e30f is a sentinel meaning
					// no positive price has been seen yet.
					int count = 0;
					ArrayList<ProductInfo> lst = new ArrayList<ProductInfo>();
					String url = "";
					String source = "";
					float minval = 1e30f;
					String cc = "";
					for (int j = 0; j < products.size(); j ++) {
						ProductInfo pi = products.get(j);
						if (tabId == ProductCondition.HSBarcodeProductConditionAll.ordinal() || pi.getCondition().ordinal() == tabId) {
							// url and source come from the source's last product shown in this tab,
							// which a single-offer group opens.
							url = pi.getProductURL();
							source = pi.getSource();
							count ++;
							// Offers with zero or negative prices are still counted and listed,
							// but they never become the lowest price.
							if (pi.getPrice() > 0 && pi.getPrice() < minval) {
								minval = pi.getPrice();
								cc = pi.getCurrencyCode();
							}
							lst.add(pi);
						}
					}
					

					// A source with no offers in this tab adds no group. Example: prices 12.5, 0
					// and 9.99 give minval 9.99 with that offer's currency code, lst sorted as 0,
					// 9.99, 12.5, and count "3".
					if (count != 0) {
						Collections.sort(lst, new Comparator<ProductInfo>() {
							public int compare(ProductInfo a, ProductInfo b) {
								return Float.compare(a.getPrice(), b.getPrice()) ;
							}
						});
						String lowestPrice = "";
						// If the sentinel is untouched, no offer had a positive price. minval
						// becomes 0, so the group takes the too-low branch below and sorts first.
						if (minval == 1e30f) {
							minval = 0.0f;	
						}
						else {
							Logger.logDebug("OUTPUT", sourceName);
							lowestPrice = ScannerUtils.formatCurrency(minval, cc, ScannerUtils.getCountryCode());
						}
						
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("sourceName", sourceName);
						map.put("source", source);
						
						if (minval > 0) {
							map.put("toolowtodisplay", null);
							map.put("lowestPrice", lowestPrice);
							map.put("comparePrice", minval);
						} else {
							map.put("toolowtodisplay", R.drawable.barcode_scan_to_low_to_display);
							map.put("lowestPrice", "");
							map.put("comparePrice", 0.0f);
						}
						
						// A lone offer shows no count. The adapter also reports zero children for
						// it, so clicking the group opens its url instead of expanding it.
						if (lst.size() <= 1)
							map.put("count", "");
						else
							map.put("count", String.valueOf(lst.size()));
						map.put("url", url);
						map.put("lst", lst);
						groupsByTab[tabId].add(map);
					}
				}
			}
		}

		// Sorts in ascending order of comparePrice. Every group stores that value as a Float,
		// which this cast requires.
		Comparator<Map<String, Object>> comparator = new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object>b) {
				return Float.compare((Float)a.get("comparePrice"), (Float) b.get("comparePrice")) ;
			}
		};

		Collections.sort(groupsByTab[tabId], comparator);

		// Only site mode attaches an adapter here. The switch maps each tab index to its list.
		if (sortOrder != SortOrder.sortByItemPrice) {
			adaptersByTab[tabId] = new ResultListAdapter(this, tabId);

			switch (tabId) {
			case 0:
				allList.setAdapter(adaptersByTab[tabId]);
				allList.setGroupIndicator(null);
				break;
			case 1:
				newList.setAdapter(adaptersByTab[tabId]);
				newList.setGroupIndicator(null);
				break;
			case 2:
				usedList.setAdapter(adaptersByTab[tabId]);
				usedList.setGroupIndicator(null);
				break;
			}
		}
	}

	/**
	 * Creates the three full-size lists and shares one child listener and one group listener
	 * across them. It also counts offers for the tab titles and connects the pager to the tab and
	 * underline indicators.
	 */
	private void initViews() {
		allList = new ExpandableListView(getActivity()); 
		allList.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		allList.setDivider(null);

		newList = new ExpandableListView(getActivity());
		newList.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		newList.setDivider(null);

		usedList = new ExpandableListView(getActivity());
		usedList.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		usedList.setDivider(null);


		// Child rows hold a ProductInfo. A click logs an analytics event, plus an extra one for
		// Amazon or PriceGrabber, then asks MainActivity's jump manager to open the offer's URL
		// with its title.
		ExpandableListView.OnChildClickListener childClickListener = new ExpandableListView.OnChildClickListener() { 

			@Override 
			public boolean onChildClick(ExpandableListView parent, View v, 
					int groupPosition, 
					int childPosition, 
					long id) { 
				ExpandableListAdapter adapter = parent.getExpandableListAdapter();

				ProductInfo pi = (ProductInfo)adapter.getChild(groupPosition, childPosition);
				
				HashMap<String, String> eventProp = new HashMap<String, String>();
				eventProp.put("From", pi.getSource());
				HSAnalytics.getInstance().logEvent("WebResults_Item_Clicked", eventProp);
				
				if (pi.getSource().equals("Amazon")) {
					HashMap<String, String> eventProp1 = new HashMap<String, String>();
					eventProp1.put("Which", "AllResultPage");
					HSAnalytics.getInstance().logEvent("WebResults_Item_Amazon_Clicked", eventProp1);
				} else if (pi.getSource().equals("PriceGrabber")) {
					HashMap<String, String> eventProp1 = new HashMap<String, String>();
					eventProp1.put("Which", "AllResultPage");
					HSAnalytics.getInstance().logEvent("WebResults_Item_PriceGrabber_Clicked", eventProp1);
				}

				String url = pi.getProductURL(); 
				FragmentJumpTarget target = new FragmentJumpTarget();
				target.url = url;
				target.title = pi.getTitle();

				((MainActivity)getActivity()).fragJumpMgr.jumpTo(target);

				return false; 
			} 
		};

		// Group rows hold a group map. A group whose lst has more than one offer returns false at
		// once, leaving the click to the list's default handling. Any other group logs the same
		// analytics events and opens its stored url, with no title set.
		ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				ExpandableListAdapter adapter = parent.getExpandableListAdapter();

				Map<String, Object> group = (Map<String, Object>)adapter.getGroup(groupPosition);

				// groups with several offers only expand
				if ( group.get("lst") != null ) { 
					ArrayList<ProductInfo> lst = (ArrayList<ProductInfo>) group.get("lst"); 
					if (lst.size() > 1) return false; 
				}

				HashMap<String, String> eventProp = new HashMap<String, String>();
				eventProp.put("From", (String) group.get("source"));
				HSAnalytics.getInstance().logEvent("WebResults_Item_Clicked", eventProp);

				if (((String)group.get("source")).equals("Amazon")) {
					HashMap<String, String> eventProp1 = new HashMap<String, String>();
					eventProp1.put("Which", "AllResultPage");
					HSAnalytics.getInstance().logEvent("WebResults_Item_Amazon_Clicked", eventProp1);
				} else if (((String)group.get("source")).equals("PriceGrabber")) {
					HashMap<String, String> eventProp1 = new HashMap<String, String>();
					eventProp1.put("Which", "AllResultPage");
					HSAnalytics.getInstance().logEvent("WebResults_Item_PriceGrabber_Clicked", eventProp1);
				}

				String url = (String) group.get("url"); 
				FragmentJumpTarget target = new FragmentJumpTarget();
				target.url = url;

				((MainActivity)getActivity()).fragJumpMgr.jumpTo(target);



				return false;
			}

		};

		allList.setOnChildClickListener(childClickListener);
		allList.setOnGroupClickListener(groupClickListener);
		newList.setOnChildClickListener(childClickListener);
		newList.setOnGroupClickListener(groupClickListener);
		usedList.setOnChildClickListener(childClickListener);
		usedList.setOnGroupClickListener(groupClickListener);

		countText = (TextView) contentView.findViewById(R.id.txtCount);
		toolowImage = (ImageView) contentView.findViewById(R.id.imgToolowTodisplay);
		// NEW and USED count only those exact conditions, while ALL counts every offer, so offers
		// in any other condition appear only in the ALL total. Example: 2 new, 1 used and 1 other
		// give ALL (4), NEW (2), USED (1).
		int cntAll = 0;
		int cntNew = 0;
		int cntUsed = 0;
		synchronized (resultsBySource) {
			for (Map.Entry<String, ArrayList<ProductInfo>> entry : resultsBySource.entrySet()) {
				ArrayList<ProductInfo> products = entry.getValue();

				for (int j = 0; j < products.size(); j ++) {
					ProductInfo pi = products.get(j);
					if (pi.getCondition() == ProductCondition.HSBarcodeProductConditionBrandNew)
						cntNew ++;
					else if (pi.getCondition() == ProductCondition.HSBarcodeProductConditionUsed) 
						cntUsed ++;
					cntAll ++;
				}	
			}
		}
	
		// Titles and views are passed in tab order, matching TAB_ALL, TAB_NEW and TAB_USED.
		pagerAdapter = new DealsPagerAdapter(this);
		pagerAdapter.setData(
				new String[] {
						"ALL (" + cntAll + ")",
						"NEW (" + cntNew + ")",
						"USED (" + cntUsed + ")" },
				new View[] { allList, newList, usedList });
		
		pager = (ViewPager) contentView.findViewById(R.id.pager);

		underlineIndicator = (UnderlinePageIndicatorEx) contentView
				.findViewById(R.id.tabPageUnderlineIndicator);

		tabIndicator = (TabPageIndicatorEx) contentView
				.findViewById(R.id.tabPageIndicator);

		tabIndicator
		.setTypeFace(ScannerUtils.quinaryTypeface);

		tabIndicator
		.setTypeFaceColor(getResources().getColor(R.color.ui_sliding_menu_text_color));
		
		pager.setAdapter(pagerAdapter);

		tabIndicator.setViewPager(pager);
		underlineIndicator.setViewPager(pager);

		underlineIndicator.setFades(false);

		// Page changes seen by the tab indicator go to the underline indicator, whose own listener
		// is set just below.
		tabIndicator.setOnPageChangeListener(underlineIndicator);
		underlineIndicator.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				Logger.logDebug("OUTPUT","onPageScrolled:"+positionOffset);
			}

			// attaches the tab's adapter if it is missing
			@Override
			public void onPageSelected(int position) {
				Logger.logDebug("OUTPUT", "onpage selected");
				// The page position is the tab index, so each case checks the list for that tab.
				switch(position) {
				case 0:
					if (allList.getAdapter() == null) {
						allList.setAdapter(adaptersByTab[TAB_ALL]);
					}
					break;
				case 1:
					if (newList.getAdapter() == null) {
						newList.setAdapter(adaptersByTab[TAB_NEW]);
					}
					break;
				case 2:
					if (usedList.getAdapter() == null) {
						usedList.setAdapter(adaptersByTab[TAB_USED]);
					}
					break;
				}
			}});

		// This listener fires after every layout pass of the pager's view tree, keeping the
		// underline aligned with the tab indicator's current tab width and left edge.
		ViewTreeObserver vto = pager.getViewTreeObserver();

		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				underlineIndicator.setIndicatorBounds(
						tabIndicator.getTabWidth(),
						tabIndicator.getTabLeft());		
			}
		});
	}
}
