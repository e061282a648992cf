/*
 * Adapter for the popular-products list, with two modes. In mode 1 it shows one row per entry in
 * the fragment's products list; in mode 2 it shows the single error view passed to setMode. It
 * reads products, inflater, imageOptions and listView from the fragment at each call, so a mode
 * change or a new products list appears after the next notifyDataSetChanged.
 */
package com.dranoria.ui.popular;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ihandysoft.barcode.R;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.commons.util.ScannerUtils;

class ProductAdapter extends BaseAdapter {
    final PopularFragment fragment;
    /**
     * Starts in list mode; 1 and 2 match the fragment's modeList and modeError.
     */
    int mode = 1;
    View errorView = null;

    public ProductAdapter(PopularFragment fragment, Context context) {
        this.fragment = fragment;
    }

    /**
     * The image loader singleton fetches the product's image URL into the given view, using the
     * fragment's display options for the stub, failure image and caching.
     */
    private void loadImage(ImageView image, int posotion) {
        ImageLoader.getInstance().displayImage(
                ((ProductInfo) fragment.products.get(posotion)).getImageURL(),
                image, fragment.imageOptions);
    }


    public int getMode() {
        return mode;
    }

    public void setMode(int newMode, View errorPage) {
        mode = newMode;
        errorView = errorPage;
    }

    @Override
    public int getCount() {
        // A null products list or any mode other than 1 or 2 yields zero rows. Error mode always
        // yields one row.
        int count = 0;
        if (mode == 1) {
            if (fragment.products != null) {
                count = fragment.products.size();
            }
        } else if (mode == 2) {
            count = 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // Items are not exposed here; callers read fragment.products by position instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (mode == 1) {
            // The tag holds the row's product ImageView, set when the row is inflated below. A
            // reused product row reloads the image for its new position; a reused error row has no
            // tag and is replaced by a product row.
            if (convertView != null && convertView.getTag() != null) {
                ImageView image = (ImageView) convertView.getTag();
                loadImage(image, position);
            } else {
                convertView = fragment.inflater.inflate(
                        R.layout.recommend_list_item_ui, null);

                ImageView image = (ImageView) convertView
                        .findViewById(R.id.imgProduct);
                convertView.setTag(image);
                loadImage(image, position);

            }
            // Position indexes products directly, so the count and the list must come from the
            // same products list.
            ProductInfo product = (ProductInfo) fragment.products
                    .get(position);

            TextView txtTitle = (TextView) convertView
                    .findViewById(R.id.itemTxtAuthor);
            txtTitle.setText(product.getTitle());


            TextView txtPrice = (TextView) convertView
                    .findViewById(R.id.itemTxtPrice);
            txtPrice.setText(product.getPriceString());
            txtTitle.setTypeface(ScannerUtils.quinaryTypeface);
            txtPrice.setTypeface(ScannerUtils.quinaryTypeface);
            view = convertView;
        } else if (mode == 2) {
            // The error row is stretched to the list's measured height so that it fills the list
            // area. Before the list's first layout, this height is 0.
            errorView
                    .setMinimumHeight(fragment.listView.getMeasuredHeight());
            view = errorView;
        }
        return view;
    }
}
