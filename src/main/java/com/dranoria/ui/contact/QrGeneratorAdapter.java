/*
 * Lists saved history items on the QR creator screen. Outside edit mode, row 0 is an "add new"
 * button and every item row is shifted down by one. In edit mode, rows map straight to item
 * indices. Each item row shows the code's type name, up to two lines of its parsed entries and an
 * icon loaded from assets. A mask is shown when the item's index is a key in the fragment's
 * selectedItems.
 */
package com.dranoria.ui.contact;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ihandysoft.barcode.R;
import com.dranoria.MainActivity;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.commons.util.image.QrImageHelper;
import com.dranoria.history2.HistoryItem;
import com.dranoria.parsed.QrResultParser;

import java.util.ArrayList;
import java.util.Map;

class QrGeneratorAdapter extends BaseAdapter {
    final QrGeneratorFragment fragment;
	LayoutInflater inflater = null;
	
	public QrGeneratorAdapter(QrGeneratorFragment fragment) {
		super();
		this.fragment = fragment;
		inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// For example, 3 items give 4 rows normally and 3 in edit mode.
		MainActivity activity = (MainActivity) fragment.getActivity();
		if (activity.titleBar.isEditing()) {
			return fragment.items.size();
		} else {
			// Extra row for the "add new QR code" button
			return fragment.items.size() + 1;
		}
	}
	
	@Override
	public Object getItem(int position) {
		return fragment.items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		ImageView imageView;
		// The add row is inflated fresh on every call rather than reusing convertView. Its button
		// opens the type picker.
		if (position == 0 && !((MainActivity) fragment.getActivity()).titleBar.isEditing()) {
			convertView = inflater.inflate(R.layout.qrgen_footview, null);
				Button addQr = (Button) convertView.findViewById(R.id.addnewQRcode);
				addQr.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						QrTypeFragment typeFragment = new QrTypeFragment();
						MainActivity activity = (MainActivity) fragment.getActivity();
						activity.fragJumpMgr.jumpTo(typeFragment);
					}
				});
			return convertView;
		}
		
		MainActivity activity = (MainActivity) fragment.getActivity();
		if (!activity.titleBar.isEditing()) {
			// This turns a row into an item index: row 2 shows item 1.
			position = position - 1;
		}

		// Item rows are also inflated on every call, so no recycled view carries over state.
		view = inflater.inflate(R.layout.qrgenlistitem, null);
		
		TextView textType = (TextView) view.findViewById(R.id.qrgenlist_type);
		TextView textContent = (TextView) view.findViewById(R.id.qrgenlist_content);
		
		textType.setTypeface(ScannerUtils.tertiaryTypeface);
		textContent.setTypeface(ScannerUtils.tertiaryTypeface);
		
		imageView = (ImageView) view.findViewById(R.id.qrgenlist_imageview);		
		
		// Parse the stored text on demand when no parsed result is cached
		if (((HistoryItem) fragment.items.get(position)).parsed == null) {
			QrResultParser parser = new QrResultParser();
			// Storing parser.result on the HistoryItem means later calls for the same item skip
			// parsing.
			parser.parse(((HistoryItem) fragment.items.get(position)).text);
			((HistoryItem) fragment.items.get(position)).parsed = parser.result;
		}
		
		textType.setText(ScannerUtils.toDisplayName(((HistoryItem) fragment.items.get(position)).parsed.barcodeType));
		
		ArrayList arrays = ((HistoryItem) fragment.items.get(position)).parsed.buildEntries();
		String qrDisplay = null;
		// One entry shows just its value. Two or more show the first two values on two lines, for
		// example "Alice\n555". With no entries the text is null.
		if (arrays.size() == 1) {
			String keyname = (String) ((Map) arrays.get(0)).get("keyname");			
			qrDisplay = (String) ((Map) arrays.get(0)).get(keyname); 
		} else if (arrays.size() >= 2) {
			String keyname = (String) ((Map) arrays.get(0)).get("keyname");			
			String firstline = (String) ((Map) arrays.get(0)).get(keyname); 
			keyname = (String) ((Map) arrays.get(1)).get("keyname");
			String secondline = (String) ((Map) arrays.get(1)).get(keyname);
			qrDisplay = firstline + "\n" + secondline;
		}

			textContent.setText(qrDisplay);
			// The icon path depends only on the barcode type. The fragment's imageOptions cache it
			// in memory, not on disk.
			ImageLoader.getInstance().displayImage("assets://" + QrImageHelper.getImagePath(((HistoryItem) fragment.items.get(position)).parsed.barcodeType), imageView, fragment.imageOptions);
			imageView.setMaxHeight(40);	
	
		// setBackground exists only from Jelly Bean on, so older versions take the
		// setBackgroundDrawable branch. Edit mode uses the plain item drawable, normal mode the
		// ui_list_item one.
		if (((MainActivity) fragment.getActivity()).titleBar.isEditing()) {
		   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackgroundDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.ui_list_item_normal));
		   } else {
			view.setBackground(fragment.getActivity().getResources().getDrawable(R.drawable.ui_list_item_normal));
		   }		                     
		} else {
		   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
		   	view.setBackgroundDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.ui_list_item));	
		   } else {
		   	view.setBackground(fragment.getActivity().getResources().getDrawable(R.drawable.ui_list_item));	
		   }
		}
		
		// Any key present counts as selected; the stored value is not read.
		if (fragment.selectedItems.get(position) == null) {
			ImageView mask = (ImageView) view.findViewById(R.id.qrgenlist_background_mask);
			mask.setVisibility(View.GONE);
		} else {
			ImageView mask = (ImageView) view.findViewById(R.id.qrgenlist_background_mask);
			mask.setVisibility(View.VISIBLE);
		}		
		return view;
	}
}
