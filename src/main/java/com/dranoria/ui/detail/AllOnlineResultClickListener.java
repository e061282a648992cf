/*
 * Handles a tap on the all-online-results button. It logs an analytics event, then opens a results
 * fragment that gets this fragment's per-source online results map.
 */
package com.dranoria.ui.detail;

import android.view.View;

import com.tormerio.analytics.HSAnalytics;
import com.dranoria.MainActivity;

class AllOnlineResultClickListener implements View.OnClickListener{
final ProductDetailFragment fragment;

	AllOnlineResultClickListener(ProductDetailFragment productDetailFragment) {
		this.fragment = productDetailFragment;
	}
	@Override
	public void onClick(View arg0) {
		
		
		HSAnalytics.getInstance().logSimpleEvent("AllOnlineResult_clicked");

		
		OnlineResultFragment resultFragment=new OnlineResultFragment();
		// The map reference is assigned, so both fragments read the same map of offers by source.
		resultFragment.resultsBySource=fragment.scanResult.onlineResults;
		((MainActivity) fragment.getActivity()).fragJumpMgr.jumpTo(resultFragment);
	}
}
