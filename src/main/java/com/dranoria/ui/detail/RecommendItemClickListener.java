/*
 * Handles a tap on a recommendation row. It logs which source the item came from, and logs one
 * more event for two particular source names. It then jumps to a target carrying that row's URL,
 * with the title "loading".
 */
package com.dranoria.ui.detail;

import android.view.View;
import android.widget.AdapterView;

import com.tormerio.analytics.HSAnalytics;
import com.dranoria.MainActivity;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.ui.helper.FragmentJumpTarget;

import java.util.HashMap;
import java.util.Map;

class RecommendItemClickListener implements AdapterView.OnItemClickListener {
final ProductDetailFragment fragment;

	RecommendItemClickListener(ProductDetailFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
		// The recommendations list and the adapter rows are both read at pos, so the two must stay
		// in the same order.
		String source = ((ProductInfo)fragment.recommendations.get(pos)).getSource();

		Map<String,String> eventAttributes = new HashMap<String, String>();
		eventAttributes.put("From", source);    
		HSAnalytics.getInstance().logEvent("Recommend_Item_Clicked", eventAttributes);
		// The comparisons are exact and case-sensitive; any other source gets only the first
		// event.
		if(source.equals("Amazon")){
			Map<String,String> attributes = new HashMap<String, String>();
			attributes.put("Which", "RecommandPage");    
			HSAnalytics.getInstance().logEvent("WebResults_Item_Amazon_Clicked", attributes);	
		}
		else if(source.equals("PriceGrabber")){
			Map<String,String> attributes = new HashMap<String, String>();
			attributes.put("Which", "RecommandPage");    
			HSAnalytics.getInstance().logEvent("WebResults_Item_PriceGrabber_Clicked", attributes);		
		}
		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>)fragment.onlineList.getAdapter().getItem(pos);
		String link = map.get("URL");
		FragmentJumpTarget target = new FragmentJumpTarget();
		target.url = link;
		target.title = "loading";
		((MainActivity)fragment.getActivity()).fragJumpMgr.jumpTo(target);
	}
}
