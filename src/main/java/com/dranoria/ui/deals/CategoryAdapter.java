/*
 * Feeds the fragment's category list to an adapter view, one inflated row per entry. Each entry is
 * a map: "Name" is shown as text and "ImageName" picks an asset icon. The list is read from the
 * fragment on every call, so fragment.categories must be non-null whenever the view queries the
 * adapter.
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
import com.dranoria.commons.util.ScannerUtils;

import java.util.Map;

class CategoryAdapter extends BaseAdapter {
    LayoutInflater inflater;
    final DealsFragment fragment;

    public CategoryAdapter(DealsFragment fragment,Context context) {
    	this.fragment = fragment;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return fragment.categories.size();
    }

    @Override
    public Object getItem(int position) {
        return fragment.categories.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ImageView iconView = null;
        TextView nameView = null;

        if (convertView == null) {
            vi = inflater.inflate(R.layout.category_item_ui, null);
            iconView = (ImageView) vi.findViewById(R.id.img);
            nameView = (TextView) vi.findViewById(R.id.txt);
            // The typeface is set only on freshly inflated rows, and recycled rows keep the one
            // set here.
            nameView.setTypeface(ScannerUtils.quaternaryTypeface);
        } else {
            iconView = (ImageView) vi.findViewById(R.id.img);
            nameView = (TextView) vi.findViewById(R.id.txt);
        }

        Map category = (Map) getItem(position);


        nameView.setText((String) category.get("Name"));
        String imageName = (String) category.get("ImageName");
        imageName = imageName + "@2x.png";
        ImageLoader.getInstance().displayImage("assets://CategoryIcon/" + imageName, iconView, fragment.imageOptions);
        // The tag holds the bare image name, without the "@2x.png" suffix added above.
        vi.setTag(category.get("ImageName"));
        return vi;
    }
}
