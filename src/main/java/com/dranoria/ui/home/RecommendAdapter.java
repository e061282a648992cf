/*
 * Shows up to 15 recommended products from the home fragment's recommendItems, each as an image
 * loaded from the product's image URL with its title below it. At inflation, the row's ImageView
 * is stored as the row's tag and is read back from that tag when the row is recycled. The list is
 * read from the fragment at call time, so it reflects the latest parse result.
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
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.ui.helper.BackgroundHelper;

class RecommendAdapter extends BaseAdapter {
    LayoutInflater inflater;
    final HomeFragment homeFragment;

    public RecommendAdapter(HomeFragment homeFragment, Context context) {
        this.homeFragment = homeFragment;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void loadImage(final ImageView imageview, final int position) {
        // The fragment's shared image options are used, the same ones the deals strip uses.
        ImageLoader.getInstance().displayImage(homeFragment.recommendItems.get(position).getImageURL(), imageview, homeFragment.imageOptions);
    }

    @Override
    public int getCount() {
        // The count is capped at 15, so 22 products show 15 rows and 4 products show 4.
        return homeFragment.recommendItems.size() <= 15 ? homeFragment.recommendItems.size() : 15;
    }

    @Override
    public Object getItem(int position) {
        return homeFragment.recommendItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView != null) {
            // A recycled row must have been inflated by this adapter, because its tag has to be
            // the ImageView set in the other branch.
            loadImage((ImageView) convertView.getTag(), position);
            ProductInfo item = (ProductInfo) homeFragment.recommendItems.get(position);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            txtTitle.setText(item.getTitle());
            txtTitle.setTypeface(ScannerUtils.quinaryTypeface);
        } else {
            convertView = inflater.inflate(R.layout.home_history_item_ui, null);
            ImageView imageview = ((ImageView) convertView.findViewById(R.id.imageView1));
            convertView.setTag(imageview);
            loadImage(imageview, position);
            ProductInfo item = (ProductInfo) homeFragment.recommendItems.get(position);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            txtTitle.setText(item.getTitle());
            txtTitle.setTypeface(ScannerUtils.quinaryTypeface);
            // The background helper is applied only at inflation; recycled rows keep what was
            // applied then.
            BackgroundHelper.apply(txtTitle, 2);
            Logger.logDebug("OUTPUT", "setting home fragment recommend");
        }
        return convertView;
    }

}
