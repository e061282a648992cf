/*
 * Shows the fragment's selectable contact values as label/value rows in a list. Each entry in
 * fragment.items is a Map whose "keyname" entry names the key that holds the value. The adapter
 * reads fragment.items live on every call, so changes to that list appear only after the adapter
 * is notified.
 */
package com.dranoria.ui.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.dranoria.commons.util.ScannerUtils;

import java.util.Map;

class ContactItemAdapter extends BaseAdapter {
    final ContactSelectionFragment fragment;
	LayoutInflater inflater = null;
	
	public ContactItemAdapter(ContactSelectionFragment fragment) {
		super();
		this.fragment = fragment;
		// The inflater comes from the fragment's activity, so the adapter has to be built while
		// the fragment is attached.
		inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return fragment.items.size();
	}
	
	@Override
	public Object getItem(int position) {
		return fragment.items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, since items carry no id of their own.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		TextView textType;
		TextView textContent;
		// A row is inflated only when the list offers no recycled view; both branches then find
		// the same two text views.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.qrgen_contactinput, null);
			textType = (TextView) convertView.findViewById(R.id.qr_info_type);
		    textContent = (TextView) convertView.findViewById(R.id.qr_info_content);
		} else {
			textType = (TextView) convertView.findViewById(R.id.qr_info_type);
		    textContent = (TextView) convertView.findViewById(R.id.qr_info_content);
		}
		Map hashMap = (Map) fragment.items.get(position);

		// Two-step lookup: for example, {keyname=home, home=555} gives key "home" and value "555".
		String key = (String) hashMap.get("keyname");
		String value = (String) hashMap.get(key);
		
		textType.setText(key);
		textContent.setText(value);
		textType.setTypeface(ScannerUtils.tertiaryTypeface);
		textContent.setTypeface(ScannerUtils.tertiaryTypeface);
		return convertView;
	}
}
