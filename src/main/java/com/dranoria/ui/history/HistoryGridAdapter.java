/*
 * Feeds the fragment's adapterData into the history grid and draws each cell's image, label and
 * selection mask. It keeps no data of its own: the count, the items, the image options and the
 * selection all come from the owning AddFromHistoryFragment. getView records false for any
 * position drawn for the first time.
 */
package com.dranoria.ui.history;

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

import java.util.Map;

class HistoryGridAdapter extends BaseAdapter {

	final AddFromHistoryFragment parent;
	
	LayoutInflater inflater;
	
	public HistoryGridAdapter(AddFromHistoryFragment p) {
		super();
		
		this.parent=p;
		
		// The inflater is taken from whichever activity is current when the adapter is built.
		this.inflater = (LayoutInflater) AppUtils.currentActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return this.parent.adapterData.size();
	}

	public Object getItem(int position) {
		return this.parent.adapterData.get(position);
	}

	/**
	 * The position doubles as the id, since the items carry no ids of their own.
	 */
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("rawtypes")
	public View getView(int position, View convertView,ViewGroup parent) {
		TextView textView; ImageView image;
		
		// A recycled cell is reused; either way both children are looked up by id again.
		if(convertView==null){
			convertView = this.inflater.inflate(R.layout.historyitem_ui_barcode, null);
			
			textView=(TextView)convertView.findViewById(R.id.historyitem_text_barcode);
			image=(ImageView)convertView.findViewById(R.id.historyitem_image_barcode);
		}else{
			textView=(TextView)convertView.findViewById(R.id.historyitem_text_barcode);
			image=(ImageView)convertView.findViewById(R.id.historyitem_image_barcode);
		}
		

		Map item = (Map) this.parent.adapterData.get(position);
		ImageLoader localImageLoader=ImageLoader.getInstance();
		localImageLoader.displayImage("file://"+(String)item.get("historyitem_image"), image,this.parent.imageOptions);
		textView.setTypeface(ScannerUtils.quinaryTypeface);
		textView.setText((String)item.get("historyitem_text"));
		
		// items not seen before start unselected
		if(this.parent.selectionStates.get(position)==null){
			this.parent.selectionStates.put(position, false);
		}
		// Both overlays are set in either branch, so a recycled cell never keeps the previous
		// item's mask.
		if ((Boolean)this.parent.selectionStates.get(position)) { 
			convertView.findViewById(R.id.barcode_history_item_mask).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.barcode_history_item_mask_select).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.barcode_history_item_mask).setVisibility(View.GONE);
			convertView.findViewById(R.id.barcode_history_item_mask_select).setVisibility(View.GONE);
		}
		return convertView;
	}
}
