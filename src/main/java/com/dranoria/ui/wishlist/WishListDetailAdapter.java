/*
 * Builds the rows of one wish list's detail screen, reading items, selection flags and image
 * options straight from the owning fragment's fields. While the activity's title bar is not
 * expanded, position 0 is a header row with an add button, so the row count grows by one and item
 * rows map to item index position minus one. While it is expanded there is no header and rows map
 * straight to items. Each item row shows a title or barcode, a cached image, a background chosen
 * by title bar state and a mask when selected. As a side effect, drawing a row also writes a false
 * flag into the fragment's selectedMap.
 */
package com.dranoria.ui.wishlist;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ihandysoft.barcode.R;
import com.tormerio.util.AppUtils;
import com.dranoria.MainActivity;
import com.dranoria.barcode.search.ProductSummary;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.ui.history.AddFromHistoryFragment;

class WishListDetailAdapter extends BaseAdapter {
	LayoutInflater inflater;

	final WishListDetailFragment fragment;

	public WishListDetailAdapter(WishListDetailFragment helpFragment) {
		super();
		this.fragment = helpFragment;
		// The inflater comes from the fragment's activity, so the adapter can only be built once
		// the fragment is attached.
		inflater = (LayoutInflater) fragment.getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Example: with 3 items, a collapsed title bar gives 4 rows (header plus 3) and an
		// expanded one gives 3.
		if(!((MainActivity) fragment.getActivity()).titleBar.isExpanded()){
			return fragment.wishItems.size() + 1;
		}else{
			return fragment.wishItems.size();
		}
	}

	@Override
	public Object getItem(int position) {
		return fragment.wishItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = null;
		if(position == 0 && ! ((MainActivity) fragment.getActivity()).titleBar.isExpanded()){
			rowView = inflater.inflate(R.layout.wishlist_second_headerview, null);
			Button addButton = (Button) rowView.findViewById(R.id.wishlist_second_add_new_item);
			addButton.setTypeface(ScannerUtils.quinaryTypeface);
			// The add button opens AddFromHistoryFragment aimed at this list's position and at the
			// detail fragment that receives the added items.
			addButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AddFromHistoryFragment addFragment = new AddFromHistoryFragment();
					addFragment.setTarget(fragment.position,fragment.detailFragment);
					((MainActivity) fragment.getActivity()).fragJumpMgr.jumpTo(addFragment);
				}
			});
		}else{
			// the header row shifts item positions by one while it is shown
			if(!((MainActivity) fragment.getActivity()).titleBar.isExpanded()){
				position--;
			}
			// A new row is inflated on every call and convertView is not used.
			rowView = inflater.inflate(R.layout.wishlistitem_second, null);
			
			TextView wishListName = (TextView) rowView
					.findViewById(R.id.wishlistitem_secondtext);
			ImageView wishlistImage = (ImageView) rowView.findViewById(R.id.wishlistitem_secondimage);
			wishListName.setTypeface(ScannerUtils.quinaryTypeface);
			String bestTitle = ((ProductSummary) fragment.wishItems.get(position)).title;
			// Only spaces are stripped before the length test, so "  " falls back to the barcode,
			// while a title holding other whitespace is shown as it is.
			if(bestTitle == null || bestTitle.replace(" ", "").length() == 0){
				bestTitle = ((ProductSummary) fragment.wishItems.get(position)).barcode;
			}
			wishListName.setText(bestTitle);
			
			String imageUri = AppUtils.appContext.getFilesDir() + "/"
					+ "HSBarcode_" + ((ProductSummary) fragment.wishItems.get(position)).cachedImageName;
			ImageLoader.getInstance().displayImage("file://" + imageUri, wishlistImage, fragment.imageOptions);
			// Expanded rows get the gray background and collapsed rows the normal one.
			// setBackground exists only from API 16, so older versions use setBackgroundDrawable.
			if (((MainActivity) fragment.getActivity()).titleBar.isExpanded()) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					rowView.setBackgroundDrawable(((MainActivity) fragment
							.getActivity()).getResources().getDrawable(
							R.drawable.ui_wishlist_item_gray_normal));
				} else {
					rowView.setBackground(((MainActivity) fragment
							.getActivity()).getResources().getDrawable(
							R.drawable.ui_wishlist_item_gray_normal));
				}
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					rowView.setBackgroundDrawable(((MainActivity) fragment
							.getActivity()).getResources().getDrawable(
							R.drawable.ui_wishlist_item));
				} else {
					rowView.setBackground(((MainActivity) fragment
							.getActivity()).getResources().getDrawable(
							R.drawable.ui_wishlist_item));
				}
			}
			// selectedMap is keyed by item index after the header shift. Filling a missing key
			// with false lets the Boolean cast below, and the fragment's tap toggle, read drawn
			// rows without unboxing null.
			if (fragment.selectedMap.get(position) == null) {
				fragment.selectedMap.put(position, false);
			}
			if ((Boolean) fragment.selectedMap.get(position)) {
				((ImageView) rowView.findViewById(R.id.wishlist_second_mask))
						.setVisibility(View.VISIBLE);
			} else {
				((ImageView) rowView.findViewById(R.id.wishlist_second_mask))
						.setVisibility(View.GONE);
			}
		}
	
		return rowView;
	}

}
