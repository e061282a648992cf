/*
 * Renders the owning fragment's items list as rows of an image and a title. It keeps no data of
 * its own: the count, the items and the row contents are all read from owner.items at call time.
 * Each entry is a HashMap whose "titlesearchitem_url" value is loaded into the row image by
 * Universal Image Loader with the fragment's imageOptions.
 */
package com.dranoria.ui.titlesearch;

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
import com.dranoria.commons.util.ScannerUtils;

import java.util.HashMap;

class ResultAdapter extends BaseAdapter {
	final TitleSearchFragment owner;
	/**
	 * Read from AppUtils.currentActivity when the adapter is constructed, and the fragment
	 * constructs it in a field initializer, so an activity must already be set by then.
	 */
	LayoutInflater inflater = (LayoutInflater) AppUtils.currentActivity
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	public ResultAdapter(TitleSearchFragment fragment) {
		super();
		owner = fragment;
	}

	@Override
	public int getCount() {
		return owner.items.size();
	}

	@Override
	public Object getItem(int position) {
		return owner.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids change whenever rows shift.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		TextView textView = null;
		ImageView imageView = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.titlesearchitem, null);

			textView = (TextView) convertView
					.findViewById(R.id.titlesearchitem_text);
			imageView = (ImageView) convertView
					.findViewById(R.id.titlesearchitem_image);
		} else {
			textView = (TextView) convertView
					.findViewById(R.id.titlesearchitem_text);
			imageView = (ImageView) convertView
					.findViewById(R.id.titlesearchitem_image);
		}

		ImageLoader.getInstance().displayImage(
				(String) ((HashMap) owner.items.get(position))
						.get("titlesearchitem_url"), imageView,
				owner.imageOptions);
		textView.setText((CharSequence) ((HashMap) owner.items.get(position))
				.get("titlesearchitem_text"));
		textView.setTypeface(ScannerUtils.quinaryTypeface);

		return convertView;
	}
}
