/*
 * Lets the user pick scanned history products to add to a wishlist. loadHistory, run from
 * onCreateView, reads BarcodeHistory, drops products whose barcode is already in the callback's
 * wishItems, and builds one image-and-label map per remaining product for HistoryGridAdapter. Grid
 * taps toggle selectionStates and keep each selected position's barcode in selectedBarcodeMap. The
 * Saved action gathers those barcodes, adds them to wishlist position through WishlistManager and
 * pops the fragment. setTarget must be called before the view is created, because loadHistory
 * reads callback.
 */
package com.dranoria.ui.history;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;
import com.dranoria.barcode.search.ProductSummary;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.history.BarcodeHistory;
import com.dranoria.ui.wishlist.WishListDetailFragment;
import com.dranoria.wishlist.WishlistManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class AddFromHistoryFragment extends BaseFragment{
	
	public View rootView;
	
	public GridView gridView;
	
	/**
	 * Parallel to adapterData: index i in both lists is the same product, which is also grid
	 * position i.
	 */
	public ArrayList historyItems;
	public ArrayList savedItems;
	
	/**
	 * Rebuilt from scratch each time Saved is pressed.
	 */
	public Vector selectedBarcodes=new Vector();
	
	/**
	 * Maps grid position to barcode for selected items only; deselecting removes the entry.
	 */
	@SuppressLint("UseSparseArrays")
	public HashMap selectedBarcodeMap=new HashMap();
	
	/**
	 * Wishlist index passed to WishlistManager and back to the callback.
	 */
	public int position;
	
	public TextView noItemText;
	public LinearLayout noItemLayout;
	
	//	Map starts as <index,false>-> <0,false> <1,false>..., and will be updated
	// whenever we need to check if some item is selected
	@SuppressLint("UseSparseArrays")
	Map selectionStates;
	
	DisplayImageOptions imageOptions;
	
	public HistoryGridAdapter adapter;
	// Adapter data
	ArrayList adapterData=null;
	
	@SuppressLint("UseSparseArrays")
	public AddFromHistoryFragment() {
		super();
		historyItems = new ArrayList();
		selectionStates = new HashMap();
		checkedStates = new HashMap();
		// The adapter reads adapterData, which stays null until loadHistory runs.
		adapter=new HistoryGridAdapter(this);
	}

	@Override
	public String getPageName() {
		return "Add Items";
	}
	
	public void setTarget(int pos,WishListDetailFragment c){
		this.position=pos;
		this.callback=c;
	}
	
	@SuppressLint("UseSparseArrays")
	public WishListDetailFragment callback;
	
	@SuppressLint("InlinedApi")
	@Override
	public void onSearch(String hint) {
		// Only the single action from getActions does anything here.
		if(hint.equals("Saved"))
		{
			selectedBarcodes.clear();
			// Barcodes are collected in HashMap key order, not in the order the items were tapped.
			for(int index:(Set<Integer>)this.selectionStates.keySet()){
				if((Boolean)this.selectionStates.get(index)){ // Selected!
					selectedBarcodes.add(this.selectedBarcodeMap.get(index));
				}
			}
			WishlistManager.addProducts(this.position, selectedBarcodes);
			// Tells the wishlist fragment which list to show after the pop.
			callback.setPosition(this.position);
			((MainActivity)AppUtils.currentActivity).fragJumpMgr.popFragment();
		}
	}

	@Override
	public int getMenuId() {
		return 1;
	}

	@Override
	public String[] getActions() {
		// This label must match the string onSearch tests for.
		String[] actions = { "Saved"};
		return actions;
	}

	@Override
	public int[] getIconIds() {
		int[] iconIds = {R.drawable.navigationbar_savetowish_button};
		return iconIds;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.history_addfrom_ui, container, false);
		this.gridView=(GridView)this.rootView.findViewById(R.id.addfrom_history_gridview);
		noItemText=(TextView)this.rootView.findViewById(R.id.addfrom_History_NoItem_Text);
		noItemLayout=(LinearLayout)this.rootView.findViewById(R.id.addfrom_History_NoItem_Layout);
		noItemText.setTypeface(ScannerUtils.quinaryTypeface);
		this.imageOptions= new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.history_noimage_defaultimage).showImageOnFail(R.drawable.history_noimage_defaultimage).cacheInMemory(true)
        .cacheOnDisc(true).build();
		// Needs the views found above and callback set by setTarget.
		loadHistory();
		
		return rootView;
	}
	
	@SuppressLint("UseSparseArrays")
	public HashMap checkedStates;
	
	public void loadHistory() {
		// A fresh list on each load, so the grid never shows entries from an earlier load.
		this.adapterData=new ArrayList();

		this.savedItems = BarcodeHistory.loadHistory();
		
		if(savedItems.size()==0){
			noItemLayout.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		}else{
			noItemLayout.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
		}
		
		ProductSummary selectedItem;
		this.historyItems.clear();
		
		// get the wishlist items
		ArrayList items=this.callback.wishItems;
		// Counts only the products that are kept, so it matches grid positions, not history
		// positions.
		int index=0;
		
		Iterator iterator = this.savedItems.iterator();
		while (iterator.hasNext()) {
			Map item = new HashMap();
			selectedItem = (ProductSummary) iterator.next();
			// skip products that are already in the wishlist
			boolean dupitem=false;
			// Linear scan of the wishlist for each history product, compared by barcode.
			for(int d=0;d<items.size();d++)
			{
				if(selectedItem.barcode.equals(((ProductSummary)items.get(d)).barcode)){
					dupitem=true;
					break;
				}
			}
			if(!dupitem){
				this.historyItems.add(selectedItem);
				
				String imagefile=null;
				// Only a non-empty cached name yields a file path; otherwise the image entry is
				// null.
				if (selectedItem.cachedImageName!=null&&!selectedItem.cachedImageName.equals("")) {
					imagefile=AppUtils.appContext.getFilesDir() + "/HSBarcode_" + selectedItem.cachedImageName;
					Log.d("FFF", "The file name is "+imagefile);
				}
				
				item.put("historyitem_image",imagefile);
				// The label falls back to the barcode when the title is null, empty or a single
				// space.
				item.put("historyitem_text",
						(selectedItem.title == null || selectedItem.title.equals(" ") || selectedItem.title.length() == 0) ? selectedItem.barcode: selectedItem.title);
				this.checkedStates.put(index, false);
				this.adapterData.add(item);
				
				index++;
			}
			
			
		}

		// Checked again after filtering, because a non-empty history can still leave nothing once
		// wishlist products are dropped.
		if(this.historyItems.size()==0){
			noItemLayout.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		}else{
			noItemLayout.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
		}
		
		this.gridView.setAdapter(this.adapter);
		this.gridView.setOnItemClickListener(new GridView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView parentView, View childView,
					int position, long lposition) {
				// toggle the selection of the clicked item
				if (!(Boolean) selectionStates.get(position)) {
					selectionStates.put(position, true);
					checkedStates.put(position, true);
					// Looks up the barcode in historyItems at the same position as the grid cell.
					selectedBarcodeMap.put(position,((ProductSummary)historyItems.get(position)).barcode);

				} else {
					selectionStates.put(position, false);
					checkedStates.put(position, false);
					selectedBarcodeMap.remove(position);
				}
				// Redraws the cells so the selection masks follow the new state.
				adapter.notifyDataSetChanged();
			}
		});
	}
}
