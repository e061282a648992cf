/*
 * Handles a tap on the review button by looking for one fixed source key in the online results
 * map. If that source has at least one offer, it opens the review URL of the first offer under the
 * title "reviews". If the key is absent or its list is null or empty, the tap does nothing.
 */
package com.dranoria.ui.detail;

import android.view.View;

import com.tormerio.analytics.HSAnalytics;
import com.dranoria.MainActivity;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.ui.helper.FragmentJumpTarget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

class ReviewClickListener implements View.OnClickListener{
	final ProductDetailFragment fragment;

	ReviewClickListener(ProductDetailFragment productDetailFragment) {
		this.fragment = productDetailFragment;
	}
	@Override
	public void onClick(View arg0) {
		// Holds the same lock as countOffers while iterating the shared map.
		synchronized (fragment.scanResult.onlineResults) {
			
			Set<Entry<String, ArrayList<ProductInfo>>> entrySet = fragment.scanResult.onlineResults.entrySet();
			
			Iterator<Entry<String, ArrayList<ProductInfo>>> eIt = entrySet.iterator();
			
			while (eIt.hasNext()) {
				Entry<String, ArrayList<ProductInfo>> entry = eIt.next();

				if(entry.getKey().equals("Amazon")){
					ArrayList<ProductInfo> result = entry.getValue();
					if(result!=null&&result.size()>0){
						HSAnalytics.getInstance().logSimpleEvent("Review_Clicked");
						ProductInfo info= result.get(0);
						FragmentJumpTarget target = new FragmentJumpTarget();
						target.url = info.getReviewURL();
						target.title = "reviews";
						((MainActivity) fragment.getActivity()).fragJumpMgr.jumpTo(target);
					}
				}
			}
		}
	}
}
