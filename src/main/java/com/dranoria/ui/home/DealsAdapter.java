/*
 * Shows up to 15 deals from the home fragment's deals list, each as an image fetched from the
 * deal's link with its title below it, using the same row layout as the barcode history. At
 * inflation, the row's ImageView is stored as the row's tag and is read back from that tag when
 * the row is recycled. The list is read from the fragment at call time, so it reflects whatever
 * the parse task last stored there.
 */
package com.dranoria.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ihandysoft.barcode.R;
import com.tormerio.util.Logger;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.deal.Deal;

class DealsAdapter extends BaseAdapter {
    LayoutInflater inflater;
    final HomeFragment homeFragment;

    public DealsAdapter(HomeFragment homeFragment, Context context) {
        this.homeFragment = homeFragment;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void loadImage(final ImageView imageview, final int position) {
        // The link is logged and then passed unchanged to the image loader with the fragment's
        // image options.
        Logger.logDebug("OUTPUT", "downloading image: " + homeFragment.deals.get(position).imageLink);
        ImageLoader.getInstance().displayImage(homeFragment.deals.get(position).imageLink, imageview, homeFragment.imageOptions);
    }

    @Override
    public int getCount() {
        // The count is capped at 15, so 40 deals show 15 rows.
        return homeFragment.deals.size() <= 15 ? homeFragment.deals.size() : 15;
    }

    @Override
    public Object getItem(int position) {
        return homeFragment.deals.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            // A recycled row must have been inflated by this adapter, because its tag has to be
            // the ImageView set below.
            loadImage((ImageView) convertView.getTag(), position);

            Deal deal = homeFragment.deals.get(position);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            txtTitle.setText(deal.title);
            txtTitle.setTypeface(ScannerUtils.quinaryTypeface);
        } else {
            convertView = inflater.inflate(R.layout.home_history_item_ui, null);
            ImageView imageview = ((ImageView) convertView.findViewById(R.id.imageView1));
            // The tag is set before loading, so later reuse finds the same ImageView.
            convertView.setTag(imageview);
            loadImage(imageview, position);

            Deal deal = homeFragment.deals.get(position);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            txtTitle.setText(deal.title);
            txtTitle.setTypeface(ScannerUtils.quinaryTypeface);
        }

        return convertView;
    }

}
