/*
 * Runs the shared deal-save click handling, then makes the fragment reload its saved list so the
 * saved deals view reflects the change at once.
 */
package com.dranoria.ui.deals;

import android.view.View;

import com.dranoria.ui.deals.detail.DealSaveClickListener;

import java.util.ArrayList;

class RefreshClickListener extends DealSaveClickListener {

    final DealsFragment fragment;

    public RefreshClickListener(DealsFragment fragment, ArrayList dealList) {
        super(dealList);

        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        fragment.loadSavedList();
    }
}
