/*
 * Counts the local store results held in the fragment's scanResult on a background thread, then
 * shows that count on the UI thread. computeLocalStores adds up the local result lists whose key
 * also has an online result list. Among those keys it tracks the lowest positive price of the
 * first online offer, with its currency. showLocalStores writes the count, enables or disables the
 * local store button and hides the spinner once that query has finished.
 */
package com.dranoria.ui.detail;

import android.os.AsyncTask;
import android.view.View;

import com.dranoria.barcode.LocalStoreFormatter.LocalStoreFormatter;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.commons.util.ScannerUtils;
import com.tormerio.util.Logger;

import java.util.ArrayList;
import java.util.Map;

class OnlineResultsTask extends AsyncTask<Integer, Void, String> {
    int localResultCount = 0;
    /**
     * Zero means no positive price has been seen yet; the first positive price replaces it.
     */
    float lowestPrice = 0;
    String lowestPriceCurrency = null;
    final ProductDetailFragment fragment;

    OnlineResultsTask(ProductDetailFragment fragment) {
        this.fragment = fragment;
    }

    protected String computeLocalStores(Integer... params) {
        synchronized (fragment.scanResult.localResults) {
            for (Map.Entry<String, ArrayList<ProductInfo>> entry : fragment.scanResult.localResults
                    .entrySet()) {
                // Keys with no matching online entry are logged and left out of the count, e.g.
                // local lists of sizes 3 and 2 where only the first key has an online entry give a
                // count of 3.
                if (fragment.scanResult.onlineResults.get(entry.getKey()) == null) {
                    Logger.logError("OUTPUT", "WARN!!! resultDictionary lost : " + entry.getKey());
                    continue;
                }
                ArrayList<ProductInfo> results = entry.getValue();
                localResultCount = localResultCount + results.size();
            }
            Logger.logDebug("OUTPUT", localResultCount + "Stores");
        }

        if (localResultCount > 0) {
            Logger.logDebug("OUTPUT", "local count>0");
            synchronized (fragment.scanResult.localResults) {
                for (String key : fragment.scanResult.localResults.keySet()) {
                    if (fragment.scanResult.onlineResults.get(key) == null) {
                        Logger.logError("OUTPUT", "WARN!!! resultDictionary lost : " + key);
                        continue;
                    }
                    ProductInfo product = fragment.scanResult.onlineResults.get(key)
                            .get(0);
                    float price = product.getPrice();
                    // The first positive price seeds the minimum and later positive prices can
                    // only lower it; prices of 0 or less never count, so first offers priced 0,
                    // 4.5 and 3.0 end with 3.0.
                    if (lowestPrice == 0 && price > 0) {
                        lowestPrice = price;
                        lowestPriceCurrency = product.getCurrencyCode();
                    }
                    if (price < lowestPrice && price > 0.0f) {
                        lowestPrice = price;
                        lowestPriceCurrency = product.getCurrencyCode();
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected String doInBackground(Integer... params) {
        return computeLocalStores(params);
    }

    @Override
    protected void onPostExecute(String result) {
        showLocalStores(result);
    }

    protected void showLocalStores(String result) {
        fragment.localResCountText.setText(localResultCount + "");
        // The button is enabled when local results exist, or when ScannerUtils is not ready yet
        // and the current country supports local stores; every other case disables it.
        if (localResultCount > 0)
            fragment.localStoreButton.setEnabled(true);
        else if (!ScannerUtils.isReady
                && LocalStoreFormatter.isLocalStoreSupported(ScannerUtils.getCountryCode()))
            fragment.localStoreButton.setEnabled(true);
        else if (LocalStoreFormatter.isLocalStoreSupported(ScannerUtils.getCountryCode()))
            fragment.localStoreButton.setEnabled(false);
        else
            fragment.localStoreButton.setEnabled(false);

        if (fragment.scanResult
                .isQueryFinished("localStore"))
            fragment.localStoreProgress.setVisibility(View.GONE);

        super.onPostExecute(result);
    }
}
