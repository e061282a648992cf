/*
 * Counts the fragment's offers on a background thread, then switches the detail screen between its
 * searching, failure and result states on the UI thread. When the search has no result, showResult
 * waits until the online query has finished before showing a failure message. Otherwise it shows
 * the product, starts loading online results through the fragment, shows the menu and logs a
 * successful search with the detail mode and country.
 */
package com.dranoria.ui.detail;

import android.os.AsyncTask;
import android.view.View;

import com.ihandysoft.barcode.R;
import com.tormerio.analytics.HSAnalytics;
import com.tormerio.util.Logger;
import com.dranoria.MainActivity;
import com.dranoria.commons.enums.SearchEngineStatus;
import com.dranoria.commons.util.ScannerUtils;

import java.util.HashMap;
import java.util.Map;

class ReviewsLoadTask extends AsyncTask<Integer, Void, String> {
    /**
     * Set by countOffersInBackground and read in showResult, which AsyncTask runs after it.
     */
    int offerCount = 0;
    final ProductDetailFragment fragment;

    ReviewsLoadTask(ProductDetailFragment fragment) {
        this.fragment = fragment;
    }

    protected String countOffersInBackground(Integer... params) {
        offerCount = fragment.countOffers();
        return null;
    }

    @Override
    protected String doInBackground(Integer... params) {
        return countOffersInBackground(params);
    }

    @Override
    protected void onPostExecute(String result) {
        showResult(result);
    }

    protected void showResult(String result) {
        if (fragment.scanResult.status != SearchEngineStatus.HSSearchEngineDidGetResult) {
            Logger.logDebug("OUTPUT", "enter no result , checking did finish");
            // Returning early leaves the searching view as it is while the online query is still
            // running.
            if (!fragment.scanResult
                    .isQueryFinished("online"))
                return;
            Logger.logDebug("OUTPUT", "end no result , checking did finish over");
            fragment.rotatingArrow.clearAnimation();
            fragment.rotatingArrow.setImageResource(R.drawable.barcode_scan_no_product_found);
            // A failed connection hides the barcode text, while a finished search with no match
            // shows it next to the message.
            if (fragment.scanResult.status == SearchEngineStatus.HSSearchEngineNoConnection) {
                fragment.searchingStatusText.setText("Cannot connect to network");
                fragment.barcodeText.setVisibility(View.GONE);
            } else {
                fragment.searchingStatusText.setText("No matching product for");
                fragment.barcodeText.setVisibility(View.VISIBLE);

            }
            fragment.descriptionText.setText("No Description");

        } else {
            if (fragment.scanResult
                    .isQueryFinished("online"))
                fragment.onlineResProgress.setVisibility(View.GONE);
            fragment.searchingLayout.setVisibility(View.GONE);
            fragment.resultScrollView.setVisibility(View.VISIBLE);
            fragment.productTitle.setText(fragment.scanResult.getProduct().title);
            // The count shown here is the one computed in the background, not read from the
            // product.
            fragment.onlineResCountText.setText(offerCount + "");
            if (fragment.scanResult.getProduct().description.equals(""))
                fragment.descriptionText.setText("No Description");
            else
                fragment.descriptionText.setText(ScannerUtils
                        .stripHtml(fragment.scanResult.getProduct().description));
            fragment.loadOnlineResults();
            // menuVisible is set before invalidateOptionsMenu, and the menu is only invalidated
            // when the fragment is attached to a MainActivity.
            fragment.menuVisible = true;
            if (fragment.getActivity() != null) {
                if (fragment.getActivity() instanceof MainActivity) {
                    fragment.getActivity().invalidateOptionsMenu();
                }
            }

            String detailMode = "";
            // Each DetailMode value maps to its own name, which is sent as the From attribute of
            // the Search_Succeed event.
            switch (fragment.detailMode) {
                case History:
                    detailMode = "History";
                    break;
                case Enter:
                    detailMode = "Enter";
                    break;
                case Favourite:
                    detailMode = "Favourite";
                    break;
                case Scan:
                    detailMode = "Scan";
                    break;
            }
            Map<String, String> attributes = new HashMap<>();
            attributes.put("From", detailMode);
            attributes.put("CountryCode", ScannerUtils.getCountryCode());
            HSAnalytics.getInstance().logEvent("Search_Succeed", attributes);
        }
        super.onPostExecute(result);
    }
}
