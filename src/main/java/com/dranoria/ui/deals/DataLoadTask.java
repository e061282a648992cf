/*
 * Fills the fragment's store, category and saved-deal lists off the main thread, then on the main
 * thread tells the fragment to rebuild its views from them. Each list is loaded only when it is
 * missing, so running the task again reuses what is already there; the store list is also reloaded
 * when it is empty. Stores and categories both come from the asset property list "Deals.plist",
 * which is read once for each missing list.
 */
package com.dranoria.ui.deals;

import android.os.AsyncTask;

import com.tormerio.util.Logger;
import com.tormerio.util.PropertyList;
import com.dranoria.deal.DealStore;

import java.util.ArrayList;
import java.util.Map;

class DataLoadTask extends AsyncTask<Integer, Integer, String> {
    final DealsFragment fragment;

    DataLoadTask(DealsFragment fragment) {
        this.fragment = fragment;
    }

    protected String loadData(Integer... params) {
        if (fragment.stores == null || fragment.stores.size() == 0) {
            Map map = PropertyList.loadAssetConfig("Deals.plist");
            fragment.stores = (ArrayList) map.get("StoreList");
        }
        if (fragment.categories == null) {
            Map map = PropertyList.loadAssetConfig("Deals.plist");
            fragment.categories = (ArrayList) map.get("CategoryList");
        }

        if (fragment.savedDeals == null) {
            Logger.logDebug("OUTPUT", "loading saved List Array");
            fragment.savedDeals = DealStore.getDeals();
        }


        return null;
    }

    protected void onDataLoaded(String result) {
        // These calls run only after doInBackground has set every list the fragment needs.
        fragment.loadStores();
        fragment.loadCategories();
        fragment.refreshSavedList();
        super.onPostExecute(result);
    }


    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected String doInBackground(Integer... params) {
        return loadData(params);
    }

    /* (non-Javadoc)
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(String result) {
        onDataLoaded(result);
    }

}
