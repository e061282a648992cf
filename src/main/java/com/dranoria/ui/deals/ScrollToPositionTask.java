/*
 * Moves the fragment's pager to a page without animation. While the pager still has no children,
 * it reposts itself on the fragment's handler every 50 ms, with no limit on retries.
 */
package com.dranoria.ui.deals;

class ScrollToPositionTask implements Runnable {
    int position;
    final DealsFragment fragment;

    public ScrollToPositionTask(DealsFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }


    @Override
    public void run() {
        // Retry until the pager has laid out its children
        if (fragment.pager.getChildCount() == 0) {
            fragment.handler.postDelayed(new ScrollToPositionTask(fragment, position), 50);
        } else {
            fragment.pager.setCurrentItem(position, false);
        }
    }
}
