/*
 * Spinner adapter whose closed view is a single shared icon image, while its drop-down list shows
 * the given strings as text rows.
 */
package com.dranoria.ui.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ihandysoft.barcode.R;

public class ImageSpinnerAdapter extends ArrayAdapter implements SpinnerAdapter {
    ImageView imageView;
    String[] items;
    LayoutInflater inflater;

    public ImageSpinnerAdapter(Context ctx, int spinnerid, String[] spinnerItems) {
        super(ctx, spinnerid, spinnerItems);
        // Only one ImageView is built per adapter and it is returned for every position; until
        // configureIcon runs it has no image, padding, button background or square size.
        imageView = new ImageView(ctx);
        items = spinnerItems;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void configureIcon(int resourceId, int padding, int buttonSize) {

        imageView.setPadding(padding, padding, padding, padding);
        imageView.setImageResource(resourceId);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        BackgroundHelper.setBackground(imageView, R.drawable.ui_action_bar_button);
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        imageView.setLayoutParams(layoutParam);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView and position are ignored, so the spinner always shows the configured icon.
        return this.imageView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Each drop-down row is newly inflated and shows items[position], the same array handed to
        // the superclass.
        View v = inflater.inflate(R.layout.sherlock_spinner_dropdown_item, parent, false);
        TextView tv = (TextView) v;
        tv.setText(items[position]);
        return v;
    }
}
