/*
 * Supplies the rows of the history screen's QR list by reading the owning fragment's qrItems list,
 * its bitmap cache keyed by category and its checkedItems map on every call. Each row shows the
 * item's category, its title cut to at most three lines, the cached image for that category, and a
 * mask that is visible only while the position is checked. The row's three subviews are stored as
 * view tags when it is first inflated, so a recycled row gets them back without searching its view
 * tree.
 */
package com.dranoria.ui.history;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.tormerio.util.AppUtils;
import com.dranoria.commons.util.ScannerUtils;

class HistoryAdapter extends BaseAdapter {
    LayoutInflater inflater;
    final HistoryFragment historyFragment;

    public HistoryAdapter(HistoryFragment historyFragment) {
        this.historyFragment = historyFragment;
        // The inflater comes from AppUtils.currentActivity, so that activity must be set before
        // this adapter is constructed.
        inflater = (LayoutInflater) AppUtils.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        // The count, the item and the id all read the fragment's qrItems at call time, so
        // assigning a new list there changes what the adapter reports.
        return historyFragment.qrItems.size();
    }

    public Object getItem(int position) {
        return historyFragment.qrItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup arg2) {

        View row;
        TextView keyTextView;
        TextView contentTextView;
        ImageView imageView;
        if (convertView == null) {
            row = inflater.inflate(R.layout.historyitem_ui_qrcode, null);
            keyTextView = (TextView) row.findViewById(R.id.historyitem_type);
            contentTextView = (TextView) row.findViewById(R.id.historyitem_text);
            imageView = (ImageView) row.findViewById(R.id.historyitem_image);
            // Tags keyed by resource ids let one row hold all three cached views at once.
            row.setTag(R.id.qrcode_content_tag, contentTextView);
            row.setTag(R.id.qrcode_type_tag, keyTextView);
            row.setTag(R.id.qrcode_image_tag, imageView);
        } else {
            row = convertView;
            keyTextView = (TextView) row.getTag(R.id.qrcode_type_tag);
            contentTextView = (TextView) row.getTag(R.id.qrcode_content_tag);
            imageView = (ImageView) row.getTag(R.id.qrcode_image_tag);
        }

        keyTextView.setTypeface(ScannerUtils.quaternaryTypeface);
        contentTextView.setTypeface(ScannerUtils.quinaryTypeface);
        keyTextView.setText(historyFragment.qrItems.get(position).category);
        contentTextView.setText(historyFragment.qrItems.get(position).title);

        // A title that wraps past three lines is cut at the end of the third line (layout index
        // 2), and its last three characters give way to "...". For example, if the third line ends
        // at character 90, characters 0 to 86 are kept and the ellipsis is appended.
        if (contentTextView.getLineCount() > 3) {
            int end = contentTextView.getLayout().getLineEnd(2);
            contentTextView.setText(contentTextView.getText().subSequence(0, end - 3) + "...");
        }
        // The image is looked up by category, so every item of one category shows the same bitmap.
        imageView.setImageBitmap(historyFragment.bitmapCache.get(historyFragment.qrItems.get(position).category));
        // The mask is not cached in the tags, so it is looked up on every call.
        ImageView mask = (ImageView) row.findViewById(R.id.qrcode_history_item_mask);
        // A position that has no entry yet is recorded as unchecked, so the unboxing on the next
        // line never meets null.
        if (historyFragment.checkedItems.get(position) == null) {
            historyFragment.checkedItems.put(position, false);
        }
        if (!historyFragment.checkedItems.get(position)) {
            mask.setVisibility(View.GONE);
        } else {
            mask.setVisibility(View.VISIBLE);
            Log.d("FFF", "The qr position of the item is" + position);
        }
        return row;
    }

}
