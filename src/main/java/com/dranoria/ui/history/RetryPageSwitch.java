/*
 * Selects the first or second tab, re-posting itself every 50 ms through delayHandler until the
 * indicator has child views.
 */
package com.dranoria.ui.history;

class RetryPageSwitch implements Runnable {
    final HistoryFragment historyFragment;

    public int page;

    public RetryPageSwitch(HistoryFragment historyFragment, int page) {
        this.historyFragment = historyFragment;
        this.page = page;
    }

    @Override
    public void run() {
        // pages not created yet: try again shortly
        if (historyFragment.tabIndicator.getChildCount() == 0)
            historyFragment.delayHandler.postDelayed(new RetryPageSwitch(historyFragment, page), 50L);
        else {
            // Any page other than 0 selects the second tab; for example, page 3 selects tab 1.
            if (page == 0)
                historyFragment.tabIndicator.setCurrentItem(0);
            else
                historyFragment.tabIndicator.setCurrentItem(1);
        }
    }
}
