/*
 * Adapts the fragment's resultList to two-line rows in the platform's simple_list_item_2 layout.
 * It reads the list on each call, so it shows the list's current contents after
 * notifyDataSetChanged.
 */
package com.dranoria.ui.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Map;

/**
 * The rows of the QR result page: one per entry of the fragment's resultList, in its order (the
 * row index is the list index for the click listeners), showing the entry's key and value.
 */
public class ResultAdapter extends BaseAdapter {

	private final ResultFragment fragment;

	public ResultAdapter(ResultFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public int getCount() {
		// A null list gives no rows.
		return fragment.resultList == null ? 0 : fragment.resultList.size();
	}

	@Override
	public Object getItem(int position) {
		return fragment.resultList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every row shares one layout, so any recycled row can be reused.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					android.R.layout.simple_list_item_2, parent, false);
		}
		// Each entry names its own display key under "keyname"; for example, {"keyname": "Price",
		// "Price": "9.99"} shows "Price" above "9.99".
		Map entry = (Map) getItem(position);
		String key = (String) entry.get("keyname");
		((TextView) convertView.findViewById(android.R.id.text1)).setText(key);
		((TextView) convertView.findViewById(android.R.id.text2)).setText((String) entry.get(key));
		return convertView;
	}
}
