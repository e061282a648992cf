/*
 * Supplies the rows of the QR type list. Each row reads the fragment's types list at its position
 * and shows a display name in the shared typeface beside an icon loaded from an asset path. The
 * adapter keeps no list of its own, so its count and items follow whatever list the fragment's
 * types field points to at each call. That field must be set before the list view first asks for
 * rows.
 */
package com.dranoria.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.dranoria.commons.qrcode.QrType;
import com.dranoria.commons.util.image.QrImageHelper;
import com.dranoria.commons.util.ScannerUtils;

class QrTypeAdapter extends BaseAdapter {
    final QrTypeFragment fragment;
    LayoutInflater inflater;

    public QrTypeAdapter(QrTypeFragment fragment) {
        this.fragment = fragment;
        // The inflater comes from the fragment's activity, so the adapter must be built while the
        // fragment is attached.
        inflater = (LayoutInflater) fragment.getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {

        return fragment.types.size();
    }

    @Override
    public Object getItem(int position) {
        return fragment.types.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView icon = null;
        TextView textView = null;
        View view = null;

        view = convertView;
        if (convertView == null) {

            view = inflater.inflate(R.layout.qrtypelistitem, null);

            textView = (TextView) view.findViewById(R.id.qrtypetexticon);
            icon = (ImageView) view.findViewById(R.id.qrtypelisticon);


        } else {
            textView = (TextView) view.findViewById(R.id.qrtypetexticon);
            icon = (ImageView) view.findViewById(R.id.qrtypelisticon);


        }
        // The typeface is applied on every call, which covers reused rows as well as new ones.
        textView.setTypeface(ScannerUtils.quinaryTypeface);

        // The raw list is cast per row, so every entry in types must be a QrType.
        QrType qrType = (QrType) fragment.types.get(position);
        textView.setText(ScannerUtils.toDisplayName(qrType));
        icon.setImageBitmap(ScannerUtils.loadAssetBitmap(QrImageHelper.getImagePath(qrType)));

        return view;


    }

}
