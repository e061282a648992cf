/*
 * Shows the products of one wish list, found by its position in WishlistManager's lists, and lets
 * the user open a product or select products to delete. The fragment owns wishItems, selectedMap,
 * mode and imageOptions, and its adapter reads them on each redraw. A first long click switches
 * mode to SELECTING. Taps then toggle flags, and the title bar callbacks select all (onRefresh),
 * clear (onReset), delete (onSearch "Delete") or leave selection (onRelease). setPosition must be
 * called before onCreateView, because setupList reads the list at that position. setWishList must
 * be called before getPageName, because the page name is read from that list.
 */
package com.dranoria.ui.wishlist;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.dranoria.MainActivity;
import com.dranoria.barcode.search.ProductSummary;
import com.dranoria.wishlist.Wishlist;
import com.dranoria.wishlist.WishlistManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WishListDetailFragment extends BaseFragment {
	private ListView listView = null;
	private View rootView = null;
	/**
	 * Raw list of ProductSummary items shared with the adapter. It is replaced by the list at
	 * position in setupList and onPrepare.
	 */
	public ArrayList wishItems = null;
	public void setWishList(Wishlist wishlist) {
		wishList = wishlist;
	}

	private Wishlist wishList = null;

	@Override
	public String getPageName() {
		return wishList.name;
	}

	@SuppressLint("UseSparseArrays")
	Map selectedMap = new HashMap();
	SelectionMode mode = SelectionMode.COMMON;
	WishListDetailAdapter adapter = null;
	@Override
	public void onSearch(String name) {
		// Delete collects only the keys flagged true, e.g. {0:true, 1:false, 2:true} gives [0, 2]
		// for removeItems. It then zeroes the count, clears the flags, collapses the title bar and
		// redraws. Any other action name does nothing.
		if(name.equals("Delete")){	
			Set ids = selectedMap.keySet();
			// With no keys at all it returns before the title bar is collapsed or the count is
			// touched.
			if(ids.size() == 0)
				return;
			Iterator itr = ids.iterator();
			ArrayList index = new ArrayList();
			while(itr.hasNext()){
				int id = (Integer) itr.next();
				if((Boolean) selectedMap.get(id)){
					index.add(id);
				}
			}
			wishList.removeItems(index);
			selectedCount = 0;
			setTitleBarState(selectedCount);
			selectedMap.clear();
			collapseTitleBar();
			adapter.notifyDataSetChanged();
			return;
		}
		else{
			return;
		}
	}

	int selectedCount = 0;
	@Override
	public int getMenuId() {
		// Menu id 1 while selecting and 0 otherwise. The callers below call invalidateOptionsMenu
		// after changing mode or count, so the menu is rebuilt.
		if (mode == SelectionMode.SELECTING) {
			return 1;
		} else {
			return 0;
		}
		
	}

	@Override
	public int[] getIconIds() {
		return new int[] { R.drawable.navigationbar_delete_button };
	}

	/**
	 * Matches getIconIds by index, so "Delete" pairs with the delete icon.
	 */
	@Override
	public String[] getActions() {
		return new String[] { "Delete" };
	}
	
	Map pendingMap = new HashMap();
	@Override
	public void onPrepare() {
		// Re-reads the list at position so the adapter shows current items. The adapter is still
		// null until onCreateView has run setupList.
		wishItems = ((Wishlist) WishlistManager.getWishlists().get(position)).items;
		if(adapter!=null){
			adapter.notifyDataSetChanged();
			listView.post(new Runnable() {
	            @Override
	            public void run() {
	            }
	        });
		}
		
		super.onPrepare();
	}

	@Override
	public void onRelease() {
		// Leaves selection mode and drops every flag, which assumes onCreateView has already
		// created the adapter.
		mode = SelectionMode.COMMON;
		selectedMap.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRefresh() {
		// Select all: flags each item index 0 to size-1 and sets the count to the item count, e.g.
		// 5 items give count 5.
		for (int i = 0; i < wishItems.size(); i++) {
			selectedMap.put(i, true);
		}
		selectedCount = wishItems.size();
		setTitleBarState(selectedCount);
		getActivity().invalidateOptionsMenu();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onReset() {
		super.onReset();
		// Clear all: writes false for each index instead of removing keys, so later taps still
		// find a flag to toggle.
		for (int i = 0; i < wishItems.size(); i++) {
			selectedMap.put(i, false);
		}
		selectedCount = 0;
		setTitleBarState(selectedCount);
		getActivity().invalidateOptionsMenu();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Self reference set in onCreateView. The adapter passes it to
	 * AddFromHistoryFragment.setTarget.
	 */
	WishListDetailFragment detailFragment;
	DisplayImageOptions imageOptions;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.wishlist_ui_second, container,
				false);
		listView = (ListView) rootView.findViewById(R.id.wishlist_second_detail);
		listView.setCacheColorHint(0);
		// Missing or failed images show the default picture, and images are cached in memory but
		// not on disc.
		imageOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.history_noimage_defaultimage)
		.showImageOnFail(R.drawable.history_noimage_defaultimage)
		.cacheInMemory(true)
		.cacheOnDisc(false)
		.build();
		setupList();
		detailFragment = this;
		return rootView;
	}
	
	@Override
	public void refreshUi() {
		super.refreshUi();
	}

	public void setupList() {
		// Needs position to be set first. The list, adapter and listeners are built once for each
		// created view.
		wishItems = ((Wishlist) WishlistManager.getWishlists().get(position)).items;
		adapter = new WishListDetailAdapter(this);
		listView.setAdapter(adapter);
		listView.post(new Runnable() {
            @Override
            public void run() {
            }
        });
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View arg1, int index,
					long arg3) {
				// In COMMON mode index 0 is the header row, so list position 1 opens item 0.
				if (mode == SelectionMode.COMMON) {
					((MainActivity) getActivity())
							.dealBarCode_FromWishList(((ProductSummary) wishItems
									.get(index - 1)).barcode);

				} else if (mode == SelectionMode.SELECTING) {
					// Toggles the flag keyed by the clicked index and moves the count by one, e.g.
					// count 2 and a tap on a selected row give false and count 1. The cast assumes
					// the key exists.
					if (!(Boolean) selectedMap.get(index)) {
						selectedMap.put(index, true);
						selectedCount++;
						setTitleBarState(selectedCount);
						getActivity().invalidateOptionsMenu();
						
					} else {
						selectedMap.put(index, false);
						selectedCount--;
						setTitleBarState(selectedCount);
						getActivity().invalidateOptionsMenu();
					}
					adapter.notifyDataSetChanged();
				}
			}

		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView parent, View v,
					int index, long id) {
				// Only the first long click acts. It clears old flags, enters SELECTING, flags
				// item index-1, passes the item count to onTitleBarAction and sets the count to 1.
				// Returning true in both branches consumes the long click, so it is not also
				// delivered as a tap.
				if (mode != SelectionMode.SELECTING) {
					selectedMap.clear();
					mode = SelectionMode.SELECTING;
					selectedMap.put(index - 1, true);
					onTitleBarAction(wishItems.size());
					selectedCount = 1;
					setTitleBarState(selectedCount);
					getActivity().invalidateOptionsMenu();
					adapter.notifyDataSetChanged();
			
					return true;
				}
				return true;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					MainActivity mainActivity = (MainActivity) getActivity();
					mainActivity.titleBar.isExpanded().booleanValue();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				
			}
		});
		
	}

	/**
	 * Index into WishlistManager.getWishlists() that setupList and onPrepare use to load the
	 * items.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	int position = 0;
}
