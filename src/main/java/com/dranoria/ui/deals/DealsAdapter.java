/*
 * Lists the fragment's saved deals, drawing each through a DealDetailHolder with its action
 * buttons hidden. The deal's image is read from a file named after its dealID in the app's files
 * directory. A mask marks deals whose dealID maps to true in selectedDeals, and the row's
 * dash-line style follows whether the activity's title bar is in editing mode. Selection and edit
 * state are both read on every getView, so notifyDataSetChanged redraws them.
 */
package com.dranoria.ui.deals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ihandysoft.barcode.R;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.dranoria.MainActivity;
import com.dranoria.ui.deals.detail.DealDetailHolder;
import com.dranoria.ui.helper.BackgroundHelper;

class DealsAdapter extends BaseAdapter {
    final DealsFragment fragment;

    public DealsAdapter(DealsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return fragment.savedDeals.size();
    }

    @Override
    public Object getItem(int position) {
        return fragment.savedDeals.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ImageView iconView;
        if (convertView == null) {
            // New rows get a holder that builds its own view, while recycled rows below wrap the
            // existing view; both paths tag the root with the deal's dealID.
            DealDetailHolder holder = new DealDetailHolder(fragment.savedDeals.get(position), null, position);
            holder.hideActions();
            holder.rootView.setTag(fragment.savedDeals.get(position).dealID);
            Logger.logDebug("OUTPUT", fragment.savedDeals.get(position).merchant);
            vi = holder.rootView;

            iconView = holder.bigImageView;
        } else {
            DealDetailHolder holder = new DealDetailHolder(vi, fragment.savedDeals.get(position), null, position);

            holder.hideActions();
            holder.rootView.setTag(fragment.savedDeals.get(position).dealID);
            Logger.logDebug("OUTPUT", fragment.savedDeals.get(position).merchant);
            iconView = holder.bigImageView;
        }

        Logger.logDebug("OUTPUT", "filedir:" + "file://" + AppUtils.appContext.getFilesDir() + "/HSDeals_" + fragment.savedDeals.get(position).dealID + ".png");
        ImageLoader.getInstance().displayImage("file://" + AppUtils.appContext.getFilesDir() + "/HSDeals_" + fragment.savedDeals.get(position).dealID + ".png", iconView, fragment.imageOptions);

        // A dealID absent from selectedDeals yields null, which counts as not selected.
        Boolean isSelected = fragment.selectedDeals.get(fragment.savedDeals.get(position).dealID);
        if (isSelected != null && isSelected) {
            ImageView mask = (ImageView) vi.findViewById(R.id.deal_mask);
            mask.setVisibility(View.VISIBLE);
        } else {
            ImageView mask = (ImageView) vi.findViewById(R.id.deal_mask);
            mask.setVisibility(View.GONE);
        }


        // getActivity() is cast to MainActivity, so this adapter relies on being shown inside that
        // activity.
        MainActivity activity = (MainActivity) fragment.getActivity();
        if (activity.titleBar.isEditing()) {
            BackgroundHelper.setBackground(vi, R.drawable.ui_item_bottom_dash_line_normal);
        } else {
            BackgroundHelper.setBackground(vi, R.drawable.ui_item_bottom_dash_line);
        }
        return vi;
    }
}
