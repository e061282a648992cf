/*
 * Shows the fragment's hot deals two to a row, or in placeholder mode a single caller-supplied
 * view. Each row is a TableLayout holding one TableRow with a left and a right cell built by
 * HotItemHolder. The number of deals shown is fragment.visibleCount, not the size of hotDeals: the
 * fragment raises it to reveal more, and resetCount empties the grid. bindDealView fills one cell
 * from hotDeals by index with the store logo, split keywords, image and save button. Cell taps go
 * to DealClickListener and the save button to the fragment's hotSaveListener. setMode must be
 * given a non-null view before placeholder mode is used.
 */
package com.dranoria.ui.deals;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ihandysoft.barcode.R;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.deal.DealStore;
import com.dranoria.ui.deals.detail.HotItemHolder;
import com.dranoria.ui.helper.BackgroundHelper;

import java.util.Map;

class DealsGridAdapter extends BaseAdapter {
    final DealsFragment fragment;
    /**
     * Read only in placeholder mode, where it is returned as the single row.
     */
    View placeholderView = null;

    final static int MODE_GRID = 1;
    final static int MODE_PLACEHOLDER = 2;

    public DealsGridAdapter(DealsFragment fragment, Context context) {
        this.fragment = fragment;
    }

    /**
     * Row r binds deals 2r and 2r+1, so index must be below the size of hotDeals.
     */
    private void bindDealView(HotItemHolder holder, int index) {

        // The tag is the hotDeals index that DealClickListener reads back.
        holder.rootView.setTag(index);
        holder.titleView.setText(fragment.hotDeals.get(index).title);
        holder.dealId = fragment.hotDeals.get(index).dealID;

        // A store found by DealStore.findStore takes precedence over a bare logo name, and with
        // neither a default coupon icon is shown. Every branch hides the merchant label.
        if (DealStore.findStore(fragment.hotDeals.get(index).merchant) != null) {
            Map store = DealStore.findStore(fragment.hotDeals.get(index).merchant);
            String imageName = (String) store.get("ImageName");
            imageName += "_small@2x.png";
            ImageLoader.getInstance().displayImage("assets://storeIcon/" + imageName, holder.merchantImageView, fragment.imageOptions);
            holder.merchantLabel.setVisibility(View.GONE);
        } else if (DealStore.getStoreLogo(fragment.hotDeals.get(index).merchant) != null) {
            String imageName = DealStore.getStoreLogo(fragment.hotDeals.get(index).merchant);
            imageName += "_small@2x.png";
            ImageLoader.getInstance().displayImage("assets://storeIcon/" + imageName, holder.merchantImageView, fragment.imageOptions);
            holder.merchantLabel.setVisibility(View.GONE);
        } else {
            holder.merchantLabel.setVisibility(View.GONE);
            ImageLoader.getInstance().displayImage("assets://storeIcon/coupon_default@2x.png", holder.merchantImageView, fragment.imageOptions);
        }

        // Splits on single spaces into at most two lines. Two words go one per line, three put two
        // on top and one below, and four put two and two. One word, or five or more, leave the top
        // empty and put the whole keyword below. For example, "Up to 50% Off" shows "Up to" over
        // "50% Off".
        String[] keys = fragment.hotDeals.get(index).keyword.split(" ");
        Logger.logDebug("OUTPUT", "keyword:" + fragment.hotDeals.get(index).keyword + "," + keys.length);
        if (keys.length > 1) {
            switch (keys.length) {
                case 2:
                    holder.keywordTopView.setText(keys[0]);
                    holder.keywordBottomView.setText(keys[1]);
                    break;
                case 3:
                    holder.keywordTopView.setText(keys[0] + " " + keys[1]);
                    holder.keywordBottomView.setText(keys[2]);
                    break;
                case 4:
                    holder.keywordTopView.setText(keys[0] + " " + keys[1]);
                    holder.keywordBottomView.setText(keys[2] + " " + keys[3]);
                    break;
                default:
                    holder.keywordTopView.setText("");
                    holder.keywordBottomView.setText(fragment.hotDeals.get(index).keyword);
                    break;
            }
            Logger.logDebug("OUTPUT", "check deals:" + holder.keywordTopView.getText());
        } else {
            holder.keywordTopView.setText("");
            holder.keywordBottomView.setText(fragment.hotDeals.get(index).keyword);
        }

        // An empty top line centres the bottom one vertically; otherwise the bottom line sits at
        // the bottom, under the top one.
        if (holder.keywordTopView.getText().equals("")) {
            holder.keywordBottomView.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            holder.keywordBottomView.setGravity(Gravity.BOTTOM);
        }

        ImageLoader.getInstance().displayImage(fragment.hotDeals.get(index).imageLink, holder.bigImageView, fragment.imageOptions);

        // The save button carries the same index, so the shared hotSaveListener can tell which
        // deal it belongs to.
        holder.saveButton.setTag(index);
        holder.saveButton.setOnClickListener(fragment.hotSaveListener);

        holder.updateSaveIcon();

    }

    /**
     * setMode does not notify the adapter view, so a new mode shows only on the next getCount and
     * getView.
     */
    private int mode = MODE_GRID;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode, View placeholderView) {
        this.mode = mode;
        this.placeholderView = placeholderView;
    }

    /**
     * Zeroes the fragment's visible count and redraws, leaving an empty grid.
     */
    public void resetCount() {
        fragment.visibleCount = 0;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = 0;
        if (mode == MODE_GRID) {
            // Rounds half the visible count up. With 5 visible deals, 2.5+0.5 gives 3 rows; with
            // 4, 2.0+0.5 truncates to 2; with 0, the result is 0.
            count = (int) (fragment.visibleCount / 2.0f + 0.5);

            Logger.logDebug("OUTPUT", "Hot Grid View count:" + count);
        } else if (mode == MODE_PLACEHOLDER) {
            // Placeholder mode always shows exactly one row.
            count = 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return fragment.hotDeals.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (mode == MODE_GRID) {
            // A recycled view is only reused when it is a TableLayout
            boolean reusable = (convertView != null);
            // The cast throws ClassCastException for any other view type, which clears reusable.
            try {
                TableLayout tl = (TableLayout) vi;
            } catch (Exception e) {
                reusable = false;
            }
            TableLayout tableLayout;
            if (!reusable) {
                // Rows are built with AppUtils.currentActivity as their context rather than the
                // parent's.
                tableLayout = new TableLayout(AppUtils.currentActivity);
                vi = tableLayout;

                tableLayout.setBackgroundColor(AppUtils.currentActivity.getResources().getColor(R.color.white));
                tableLayout.setStretchAllColumns(true);

                TableRow row = new TableRow(AppUtils.currentActivity);

                HotItemHolder holder = new HotItemHolder();
                holder.keywordTopView.setTypeface(ScannerUtils.quaternaryTypeface);
                holder.keywordBottomView.setTypeface(ScannerUtils.quaternaryTypeface);
                holder.titleView.setTypeface(ScannerUtils.secondaryTypeface);
                // The left cell shows deal 2*position, so row 3 shows deal 6 on the left and deal
                // 7 on the right.
                bindDealView(holder, 2 * position);
                DealClickListener listener = new DealClickListener(fragment);
                holder.rootView.setOnClickListener(listener);
                holder.rootView.setTag(2 * position);
                // The left cell draws right and bottom dash lines and the right cell only a bottom
                // line, which together form the grid's dividers.
                BackgroundHelper.setBackground(holder.rootView, R.drawable.ui_item_right_and_bottom_dash_line);
                // Cells are added with no width of their own, so the stretched columns are half
                // the row each, however wide their texts are.
                row.addView(holder.rootView, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT));

                // The right cell shows a deal only if its index is below visibleCount. With 5
                // visible, row 2 shows deal 4 on the left and no deal 5, so its right cell is
                // hidden.
                if (2 * position + 1 < fragment.visibleCount) {
                    Logger.logDebug("OUTPUT", "added right view" + fragment.visibleCount);
                    HotItemHolder holder2 = new HotItemHolder();
                    holder2.keywordTopView.setTypeface(ScannerUtils.quaternaryTypeface);
                    holder2.keywordBottomView.setTypeface(ScannerUtils.quaternaryTypeface);
                    holder2.titleView.setTypeface(ScannerUtils.secondaryTypeface);

                    bindDealView(holder2, 2 * position + 1);
                    DealClickListener listener2 = new DealClickListener(fragment);
                    holder2.rootView.setOnClickListener(listener2);
                    holder2.rootView.setTag(2 * position + 1);
                    BackgroundHelper.setBackground(holder2.rootView, R.drawable.ui_item_bottom_dash_line);
                    row.addView(holder2.rootView, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT));
                    try {
                        // Stops the two cells from taking separate touches at the same time. On
                        // platform versions that lack this method, the NoSuchMethodError is
                        // swallowed.
                        row.setMotionEventSplittingEnabled(false);
                    } catch (NoSuchMethodError error) {
                    }

                } else {
                    HotItemHolder holder2 = new HotItemHolder();
                    // INVISIBLE rather than GONE keeps the cell in the layout, so the row still
                    // has two columns and the left cell keeps half the width.
                    holder2.rootView.setVisibility(View.INVISIBLE);
                    // The hidden cell can show a deal once the row is recycled, so it gets its
                    // typefaces and listener too.
                    holder2.keywordTopView.setTypeface(ScannerUtils.quaternaryTypeface);
                    holder2.keywordBottomView.setTypeface(ScannerUtils.quaternaryTypeface);
                    holder2.titleView.setTypeface(ScannerUtils.secondaryTypeface);
                    holder2.rootView.setOnClickListener(new DealClickListener(fragment));
                    row.addView(holder2.rootView, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT));
                }

                tableLayout.addView(row);
            } else {
                // A reused row already holds both cells from the building branch, so they are
                // rewrapped and rebound; their typefaces and click listeners carry over from when
                // they were built.
                tableLayout = (TableLayout) vi;
                TableRow row = (TableRow) tableLayout.getChildAt(0);
                HotItemHolder holder = new HotItemHolder(row.getChildAt(0));
                bindDealView(holder, 2 * position);
                BackgroundHelper.setBackground(holder.rootView, R.drawable.ui_item_right_and_bottom_dash_line);

                if (2 * position + 1 < fragment.visibleCount) {
                    Logger.logDebug("OUTPUT", "using right view:" + fragment.visibleCount + ", index:" + position);
                    HotItemHolder holder2 = new HotItemHolder(row.getChildAt(1));
                    // A cell hidden on an earlier use must be made visible again before it shows a
                    // deal.
                    holder2.rootView.setVisibility(View.VISIBLE);
                    bindDealView(holder2, 2 * position + 1);
                    BackgroundHelper.setBackground(holder2.rootView, R.drawable.ui_item_bottom_dash_line);
                    try {
                        row.setMotionEventSplittingEnabled(false);
                    } catch (NoSuchMethodError error) {
                    }

                } else {
                    HotItemHolder holder2 = new HotItemHolder(row.getChildAt(1));
                    holder2.rootView.setVisibility(View.INVISIBLE);
                }
            }
        } else if (mode == MODE_PLACEHOLDER) {
            // The placeholder is stretched to at least the hot list's measured height, which is 0
            // until that list has been measured.
            placeholderView.setMinimumHeight(fragment.hotPullList.getMeasuredHeight());
            vi = placeholderView;
        } else {
            vi = null;
        }
        return vi;
    }
}
