/*
 * Supplies the fragment's store list to a grid, inflating store_item_ui rows and loading each
 * store icon from the storeIcon assets folder. The list is read on each call, so fragment.stores
 * must be set before the grid is attached.
 */
package com.dranoria.ui.deals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ihandysoft.barcode.R;
import com.dranoria.ui.helper.BackgroundHelper;

import java.util.Map;

/**
 * Shows store icons with their names in a grid three wide. Each entry is a Map holding "ImageName"
 * and "Name".
 */
class StoreAdapter extends BaseAdapter {
    LayoutInflater inflater;
    final DealsFragment fragment;

    public StoreAdapter(DealsFragment fragment, Context context) {
    	this.fragment = fragment;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return fragment.stores.size();
    }

    @Override
    public Object getItem(int position) {
        return fragment.stores.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iconView = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.store_item_ui, null);
            iconView = (ImageView) convertView.findViewById(R.id.img);
            // The icon view is cached in the row's tag, so recycled rows skip looking it up; the
            // name view is still found on every call.
            convertView.setTag(iconView);
        } else {
            iconView = (ImageView) convertView.getTag();
        }

        Map store = (Map) getItem(position);
        ((TextView) convertView.findViewById(R.id.storeName)).setText((String) store.get("Name"));

        String imageName = (String) store.get("ImageName");
        imageName = imageName + "@2x.png";
        ImageLoader.getInstance().displayImage("assets://storeIcon/" + imageName, iconView, fragment.imageOptions);
        // Positions 2, 5, 8 and so on end a row of three, so they get only a bottom line; the
        // others also get a right divider.
        if ((position + 1) % 3 == 0) {
            BackgroundHelper.setBackground(convertView, R.drawable.ui_item_bottom_dash_line);
        } else {
            BackgroundHelper.setBackground(convertView, R.drawable.ui_item_right_and_bottom_dash_line);
        }
        return convertView;
    }
}
