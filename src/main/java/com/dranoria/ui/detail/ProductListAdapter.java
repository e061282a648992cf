/*
 * Extends SimpleAdapter so each row, after the usual binding of mapped keys to views, has its
 * title and price text drawn in ScannerUtils.quinaryTypeface.
 */
package com.dranoria.ui.detail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.dranoria.commons.util.ScannerUtils;

import java.util.List;
import java.util.Map;

class ProductListAdapter extends SimpleAdapter {
    final ProductDetailFragment fragment;

    public ProductListAdapter(ProductDetailFragment fragment, Context context,
                              List<? extends Map<String, ?>> data, int resource, String[] from,
                              int[] to) {
        super(context, data, resource, from, to);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout must contain R.id.title and R.id.price, because the casts and setTypeface
        // calls assume both views exist; RecommendationsTask also calls this with a null
        // convertView to measure rows.
        View v = super.getView(position, convertView, parent);

        TextView title = (TextView) v.findViewById(R.id.title);
        title.setTypeface(ScannerUtils.quinaryTypeface);
        TextView price = (TextView) v.findViewById(R.id.price);
        price.setTypeface(ScannerUtils.quinaryTypeface);
        return v;

    }
}
