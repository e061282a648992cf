/*
 * Builds the fragment's list of recommended online offers on a background thread, then shows it in
 * the fragment's online list on the UI thread. computeRecommendations scans every offer in
 * scanResult.onlineResults for the lowest positive price and reads count and weight limits from
 * the remote config. It keeps offers that carry a recommendation weight, sorts them from high to
 * low weight, filters and trims them to the limits and turns each one into a row map.
 * showRecommendations updates the description and offer count, binds the rows through
 * ProductListAdapter and sets the list's height to fit all rows.
 */
package com.dranoria.ui.detail;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;

import com.ihandysoft.barcode.R;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.commons.enums.RecommendationLevel;
import com.dranoria.commons.util.ScannerUtils;
import com.tormerio.remote.RemoteConfig;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RecommendationsTask extends AsyncTask<Integer, Void, String> {
    float lowestPrice = 0;
    String lowestPriceCurrency = "";
    /**
     * Row maps with PIC, TITLE, PRICE and URL keys, filled in the background and bound by the
     * adapter afterwards.
     */
    List recommendationItems = new ArrayList();
    final ProductDetailFragment fragment;

    RecommendationsTask(ProductDetailFragment fragment) {
        this.fragment = fragment;
    }

    protected String computeRecommendations(Integer... params) {
        synchronized (fragment.scanResult.onlineResults) {
            for (Map.Entry<String, ArrayList<ProductInfo>> entry : fragment.scanResult.onlineResults
                    .entrySet()) {
                ArrayList<ProductInfo> offers = entry.getValue();
                for (int i = 0; i < offers.size(); i++) {
                    ProductInfo product = offers.get(i);
                    if (lowestPrice == 0 && product.getPrice() > 0) {
                        lowestPrice = product.getPrice();
                        lowestPriceCurrency = product.getCurrencyCode();
                    }
                    if (product.getPrice() < lowestPrice && product.getPrice() > 0.0f) {
                        lowestPrice = product.getPrice();
                        lowestPriceCurrency = product.getCurrencyCode();
                    }
                }
            }
        }

        // The remote config must hold nested Data, Application and
        // BarcodeSourceRecommendationStandard maps, with MaximumCount, MinimumCount and
        // MaximumLevel as Integer values; a missing map or value throws here.
        Map remoteConfigData = RemoteConfig.getInstance().getConfigData();

        Map<String, Map> dataInfoMap;
        Map<String, Map> applicationInfoMap;
        Map<String, Object> recommendationInfoMap;
        dataInfoMap = (Map<String, Map>) remoteConfigData.get("Data");
        applicationInfoMap= dataInfoMap.get("Application");
        recommendationInfoMap= (Map<String, Object>) applicationInfoMap.get("BarcodeSourceRecommendationStandard");

        int recommendationMaximumItemCount = (Integer) recommendationInfoMap.get("MaximumCount");
        int recommendationMinimumItemCount = (Integer) recommendationInfoMap.get("MinimumCount");
        // The weight threshold below which offers are dropped is read from the MaximumLevel key.
        int recommendationMinimumLevel = (Integer) recommendationInfoMap.get("MaximumLevel");

        // A fresh list replaces any earlier recommendations before refilling.
        fragment.recommendations = new ArrayList();

        synchronized (fragment.scanResult.onlineResults) {
            for (Map.Entry<String, ArrayList<ProductInfo>> entry : fragment.scanResult.onlineResults
                    .entrySet()) {
                ArrayList<ProductInfo> offers = entry.getValue();
                if (offers.size() == 0)
                    continue;
                for (int i = 0; i < offers.size(); i++) {
                    ProductInfo product = offers.get(i);
                    // Only offers whose weight is above the ordinal of
                    // SearchEngineRecommendationNone become recommendations.
                    if (product.getRecommendationWeight() > RecommendationLevel.SearchEngineRecommendationNone
                            .ordinal()) {
                        fragment.recommendations.add(product);
                    } else
                        continue;
                }
            }
        }

        // Sorting ascending by weight and then reversing yields descending order, with offers of
        // equal weight also in reversed order.
        Collections.sort(fragment.recommendations,
                new Comparator() {
                    @Override
                    public int compare(Object obj1, Object obj2) {
                        return Float.compare(((ProductInfo) obj1)
                                        .getRecommendationWeight(), ((ProductInfo) obj2)
                                .getRecommendationWeight());
                    }
                });

        Collections.reverse(fragment.recommendations);
        Logger.logDebug("OUTPUT", "desending order?");
        for (int i = 0; i < fragment.recommendations.size(); i++)
            Logger.logDebug("OUTPUT",
                    "weight:" + fragment.recommendations.get(i).getRecommendationWeight());
        // Drop low-weight items, then clamp the list between the configured minimum and maximum count
        if (fragment.recommendations.size() > recommendationMinimumItemCount) {
            // With a minimum of 2, a level of 3 and weights 5, 2, 1, the list has more than 2
            // items, so 2 and 1 move to temp and 5 remains; the shortfall of 1 then brings back 2,
            // the heaviest dropped item, since temp keeps the descending order.
            ArrayList temp = new ArrayList();
            for (int i = 0; i < fragment.recommendations.size(); i++) {
                if ((fragment.recommendations.get(i)).getRecommendationWeight() < recommendationMinimumLevel) {
                    temp.add(fragment.recommendations.get(i));
                } else {
                    continue;
                }
            }
            fragment.recommendations.removeAll(temp);

            // Trimming from the end removes the lowest weights, as the list is in descending
            // order.
            if (fragment.recommendations.size() > recommendationMaximumItemCount) {
                while (fragment.recommendations.size() > recommendationMaximumItemCount) {
                    fragment.recommendations
                            .remove(fragment.recommendations.size() - 1);
                }
            } else if (fragment.recommendations.size() < recommendationMinimumItemCount) {
                int difference = recommendationMinimumItemCount
                        - fragment.recommendations.size();
                // If fewer items were dropped than are needed to reach the minimum, none are put
                // back.
                if (temp.size() >= difference)
                    for (int i = 0; i < difference; i++) {
                        fragment.recommendations.add((ProductInfo) temp.get(i));
                    }
            }

        }
        for (int i = 0; i < fragment.recommendations.size(); i++) {
            Map row = new HashMap();
            // Offers with a positive price show the formatted price and no PIC; others show a
            // placeholder drawable with an empty price.
            if (fragment.recommendations.get(i).getPrice() > 0) {
                row.put("PIC", null);
                row.put("PRICE", ScannerUtils.formatCurrency(fragment.recommendations
                                .get(i).getPrice(),
                        fragment.recommendations.get(i).getCurrencyCode(),
                        ScannerUtils.getCountryCode()));
            } else {
                row.put("PIC", R.drawable.barcode_scan_to_low_to_display);
                row.put("PRICE", "");
            }
            // The row title comes from the offer's author value.
            row.put("TITLE", fragment.recommendations.get(i).getAuthor());
            row.put("URL", fragment.recommendations.get(i).getProductURL());
            recommendationItems.add(row);

        }

        return null;
    }

    @Override
    protected String doInBackground(Integer... params) {
        return computeRecommendations(params);
    }

    @Override
    protected void onPostExecute(String result) {
        showRecommendations(result);
    }

    protected void showRecommendations(String result) {
        // The spinner stays visible until the online query is reported finished.
        if (fragment.scanResult
                .isQueryFinished("online"))
            fragment.onlineResProgress.setVisibility(View.GONE);
        if (fragment.scanResult.getProduct().description
                .equals(""))
            fragment.descriptionText.setText("No Description");
        else
            fragment.descriptionText
                    .setText(ScannerUtils
                            .stripHtml(fragment.scanResult
                                    .getProduct().description));
        fragment.onlineResCountText
                .setText(fragment.scanResult.getProduct().onelineCount
                        + "");

        ProductListAdapter adapter = new ProductListAdapter(
                fragment,
                AppUtils.currentActivity,
                (List<? extends Map<String, ?>>) recommendationItems,
                R.layout.product_detail_list_item_ui, new String[]{
                "PIC", "TITLE", "PRICE"}, new int[]{
                R.id.toolowToDisplay, R.id.title, R.id.price});

        fragment.onlineList.setAdapter(adapter);
        // measure(0, 0) measures each row with an unspecified size, and the height adds dividers
        // between rows: three rows of 80 px with 2 px dividers give 240 + 2 × 2 = 244.
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, fragment.onlineList);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = fragment.onlineList.getLayoutParams();
        params.height = totalHeight
                + (fragment.onlineList.getDividerHeight() * (fragment.onlineList
                .getCount() - 1));
        fragment.onlineList.setLayoutParams(params);

        super.onPostExecute(result);
    }

}
