/*
 * Feeds the home screen a strip of up to 20 recent barcode scans, each shown as a product
 * thumbnail and its title. The adapter keeps its own copy of the list, filled only by
 * reloadHistory, which must run before the count or any view is requested. Thumbnails are loaded
 * through the image loader from the app's files directory, using the home fragment's thumbnail
 * options.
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
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.dranoria.barcode.search.ProductSummary;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.history.BarcodeHistory;

import java.util.ArrayList;

class BarcodeHistoryAdapter extends BaseAdapter {
    /**
     * This raw list stays null until reloadHistory runs, and each element is cast to
     * ProductSummary when it is read.
     */
    ArrayList barcodes = null;
    LayoutInflater inflater;
    final HomeFragment homeFragment;

    public BarcodeHistoryAdapter(HomeFragment homeFragment, Context context) {
        this.homeFragment = homeFragment;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void loadThumbnail(final ImageView imageview, final int position) {
        ProductSummary proSum = (ProductSummary) barcodes.get(position);
        ImageLoader.getInstance().displayImage("file://" + AppUtils.appContext.getFilesDir() + "/HSBarcode_" + proSum.cachedImageName, imageview, homeFragment.thumbnailOptions);
    }

    public void reloadHistory() {
        barcodes = BarcodeHistory.loadHistory();
    }

    @Override
    public int getCount() {
        // The count is capped at 20, so 35 saved scans show 20 rows and 7 scans show 7.
        return barcodes.size() <= 20 ? barcodes.size() : 20;
    }

    @Override
    public Object getItem(int position) {
        return barcodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Nothing is cached on recycled rows, so their views are found again on every call.
        if (convertView != null) {
            loadThumbnail((ImageView) convertView.findViewById(R.id.imageView1), position);
            ProductSummary item = (ProductSummary) barcodes.get(position);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);

            txtTitle.setText(item.title);
            txtTitle.setTypeface(ScannerUtils.quinaryTypeface);
            // The tag is reset to the current item's barcode each time, so a recycled row never
            // keeps the previous item's code.
            convertView.setTag(item.barcode);
        } else {
            convertView = inflater.inflate(R.layout.home_history_item_ui, null);

            loadThumbnail((ImageView) convertView.findViewById(R.id.imageView1), position);
            ProductSummary item = (ProductSummary) barcodes.get(position);
            TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
            txtTitle.setText(item.title);
            txtTitle.setTypeface(ScannerUtils.quinaryTypeface);
            convertView.setTag(item.barcode);
            Logger.logDebug("OUTPUT", "setting home fragment history");
        }
        return convertView;
    }

}
