/*
 * Reloads both history lists on a background thread and then rebuilds the fragment's two grids on
 * the UI thread. The background step fills barcodeItems from BarcodeHistory and qrItems from the
 * fragment's history object. The UI step creates fresh adapters, clears the checked flags,
 * attaches the adapters and empty views, and starts bitmap loading.
 */
package com.dranoria.ui.history;

import android.os.AsyncTask;

import com.dranoria.history.BarcodeHistory;

class LoadHistoryTask extends AsyncTask<Integer, Integer, String> {
    final HistoryFragment historyFragment;

    LoadHistoryTask(HistoryFragment historyFragment) {
        this.historyFragment = historyFragment;
    }

    /**
     * Runs from doInBackground; the arguments are ignored and the null result is handed on to
     * updateViews.
     */
    protected String loadHistory(Integer... id) {
        historyFragment.barcodeItems = BarcodeHistory.loadHistory();
        historyFragment.qrItems = historyFragment.history.getResults();
        return null;
    }

    protected void updateViews(String result) {
        historyFragment.barcodeAdapter = new BarcodeHistoryAdapter(historyFragment);
        // The checked flags are cleared before the new QR adapter exists, so no row is masked by a
        // flag left from the old list.
        historyFragment.checkedItems.clear();
        historyFragment.qrAdapter = new HistoryAdapter(historyFragment);
        historyFragment.barcodeGrid.setAdapter(historyFragment.barcodeAdapter);
        historyFragment.qrcodeGrid.setAdapter(historyFragment.qrAdapter);
        // The refresh is queued on the grid's message queue, so it runs after the current UI pass
        // has finished attaching the adapter.
        historyFragment.barcodeGrid.post(new Runnable() {
            @Override
            public void run() {
                historyFragment.barcodeAdapter.notifyDataSetChanged();
            }

        });
        historyFragment.loadBitmaps();
        historyFragment.barcodeGrid.setEmptyView(historyFragment.barcodeEmptyView);
        historyFragment.qrcodeGrid.setEmptyView(historyFragment.qrcodeEmptyView);
        super.onPostExecute(result);
    }

    @Override
    protected String doInBackground(Integer... id) {
        return loadHistory(id);
    }

    @Override
    protected void onPostExecute(String result) {
        updateViews(result);
    }
}
