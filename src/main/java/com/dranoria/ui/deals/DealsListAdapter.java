/*
 * Feeds the deals list view from the fragment's own deals list, with either one cell per deal or a
 * single empty-state row, depending on mode. getView fills a DealDetailHolder per row with the
 * title, the store icon found through DealStore, the keyword, the expiry date, the save button and
 * the large image. The fragment owns the list and the mode constants, and the adapter keeps only
 * the mode and the empty view. setMode must therefore get a non-null view before modeEmpty is
 * drawn.
 */
package com.dranoria.ui.deals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ihandysoft.barcode.R;
import com.dranoria.deal.Deal;
import com.dranoria.deal.DealStore;
import com.dranoria.ui.deals.detail.DealDetailHolder;
import com.tormerio.util.Logger;

import java.util.Map;

/**
 * Reads the fragment's deals list directly. In modeEmpty it shows exactly one row: the view passed
 * to setMode.
 */
class DealsListAdapter extends BaseAdapter {
		
		/**
		 * Supplies the list, the mode constants, the image options, the save click listener and
		 * the pull-to-refresh view.
		 */
		final DealsListFragment fragment;
		// starts in the fragment's deals mode
		int mode = 1;
		View emptyView = null;
		
		public DealsListAdapter(DealsListFragment parentFragment) {
			super();
			fragment = parentFragment;
		}
	 
		public int getMode() {
			return mode;
		}
		
		/**
		 * Does not call notifyDataSetChanged, so the caller must refresh the list for the new mode
		 * to show.
		 */
		public void setMode(int mode , View emptyView) {
			this.mode = mode;
			this.emptyView = emptyView;
		}

		/**
		 * Empties the fragment's own list, so the fragment sees the change; with no list, nothing
		 * happens.
		 */
		public void clear() {
			if (fragment.deals != null) {
				fragment.deals.clear();
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			// Any mode other than the two known ones yields zero rows.
			int amount = 0;
			if (mode == fragment.modeDeals) {
				amount = fragment.deals.size();
			} else if ( mode == fragment.modeEmpty) {
				amount = 1;
			}
			
			return amount;
		}

		@Override
		public Object getItem(int position) {
			// Only valid in deals mode. In modeEmpty, index 0 may not exist in the list.
			return fragment.deals.get(position);
		}

		@Override
		public long getItemId(int position) {
			Logger.logDebug("OUTPUT", "position " + position);
			// The row position is also its id, so ids change when the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View targetView = null;
			
			if(mode == fragment.modeDeals) {
				
				// a recycled view is reused only if it is a deal cell
				boolean reuseCell = convertView != null;
			
				if(reuseCell) {
					// Only a deal cell has a date view. A recycled empty-state view lacks one and
					// is not reused.
					if(convertView.findViewById(R.id.deal_detail_date) == null) {
						reuseCell = false;
					} else {
						reuseCell = true;	
					}					
				}
				
				DealDetailHolder holder = null;
				
				
				// Without a reusable deal cell a new holder is made; otherwise the holder is built
				// around convertView.
				if(!reuseCell) {
				    holder = new DealDetailHolder();
				} else {
					holder = new DealDetailHolder(convertView);
				}
				
				targetView = holder.rootView;
				
			
				// Tags the row with its position, the same way the save button is tagged below.
				holder.rootView.setTag(position);
				
				holder.titleView.setText(((Deal) fragment.deals.get(position)).title);
				
				// Cleared first because a reused cell can carry the previous deal's text, and the
				// keyword step below sets it only for some deals.
				holder.discountView.setText("");
				holder.dealId = ((Deal) fragment.deals.get(position)).dealID;
				holder.expiredView.setVisibility(View.GONE);
			 

				if(DealStore.findStore(((Deal) fragment.deals.get(position)).merchant) != null)
					 
				{
					Map store = DealStore.findStore(((Deal) fragment.deals.get(position)).merchant);
					 
					String imageName =((String) store.get("ImageName"));
				    imageName += "_small@2x.png";
					ImageLoader.getInstance().displayImage("assets://storeIcon/" + imageName, holder.iconView, fragment.imageOptions);
					holder.merchantView.setVisibility(View.GONE);
				} else if ( DealStore.getStoreLogo(((Deal) fragment.deals.get(position)).merchant) != null ) {
					String imageName = DealStore.getStoreLogo(((Deal) fragment.deals.get(position)).merchant);
					imageName = imageName + "_small@2x.png";
					ImageLoader.getInstance().displayImage("assets://storeIcon/" + imageName, holder.iconView, fragment.imageOptions);
					holder.merchantView.setVisibility(View.GONE);
				} else {
					holder.merchantView.setVisibility(View.GONE);
					ImageLoader.getInstance().displayImage("assets://storeIcon/coupon_default" + "@2x.png", holder.iconView,  fragment.imageOptions);
				}
				
				// The keyword is shown only if it has more than one space-separated word. "50 off"
				// splits into 2 words and is shown; "sale" is not. keyword must not be null.
				if(((Deal) fragment.deals.get(position)).keyword.split(" ").length > 1 )
					holder.discountView.setText(((Deal) fragment.deals.get(position)).keyword);
				// An empty expDate clears the date, so a reused cell shows no old date.
				if( ((Deal) fragment.deals.get(position)).expDate.length() > 0 )
					holder.dateView.setText(((Deal) fragment.deals.get(position)).expDate);
				else 
					holder.dateView.setText("");
				
				// The save listener finds its deal through this position tag.
				holder.saveButton.setTag(position);
				holder.saveButton.setOnClickListener(fragment.dealClickListener);
				
				holder.updateSaveIcon();
				
				ImageLoader.getInstance().displayImage(((Deal) fragment.deals.get(position)).imageLink, holder.bigImageView, fragment.imageOptions);
				
			} 
			else if (mode == fragment.modeEmpty) 
			{
				  // Stretches the message to fill the list area. The measured height is 0 before
				  // the first layout pass.
				  emptyView.setMinimumHeight(fragment.pullToRefresh.getMeasuredHeight());
				  // The same view object is returned for the single row each time.
				  targetView = emptyView;
			}
			
			return targetView;
		}

}
