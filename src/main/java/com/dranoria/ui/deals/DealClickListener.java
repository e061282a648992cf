/*
 * Handles a tap on a hot-deal cell. It logs an analytics event, then asks the main activity's jump
 * manager to open the deal's link under its title.
 */
package com.dranoria.ui.deals;

import android.view.View;

import com.tormerio.analytics.HSAnalytics;
import com.dranoria.MainActivity;
import com.dranoria.ui.helper.FragmentJumpTarget;

import java.util.HashMap;
import java.util.Map;

class DealClickListener implements View.OnClickListener {
    final DealsFragment fragment;

    DealClickListener(DealsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("From", "today");
        HSAnalytics.getInstance().logEvent("Deals_Item_Clicked", paramMap);
        // The tag must be an Integer index into hotDeals; the grid adapter tags each cell with
        // 2*row or 2*row+1.
        int index = (Integer) v.getTag();

        String url = fragment.hotDeals.get(index).link;

        FragmentJumpTarget target = new FragmentJumpTarget();
        target.url = url;
        target.title = fragment.hotDeals.get(index).title;

        MainActivity activity = (MainActivity) fragment.getActivity();
        activity.fragJumpMgr.jumpTo(target);
    }
}
