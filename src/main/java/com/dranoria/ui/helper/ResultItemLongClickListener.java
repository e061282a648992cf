/*
 * Opens a pop-up for a long-pressed row, with the row's value as its title and a single COPY
 * entry. It stores that value and the dialog on the fragment, so CopyItemClickListener can copy
 * and close it and refreshUi can close it.
 */
package com.dranoria.ui.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ihandysoft.barcode.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ResultItemLongClickListener implements AdapterView.OnItemLongClickListener
{
	
	final ResultFragment fragment;
	
	ResultItemLongClickListener(ResultFragment f)
	{
		fragment = f;
	}
	
	@Override
	public boolean onItemLongClick(AdapterView av, View v, int which, long row)
	{
		// Reads the row through its keyname, so every result type is handled the same way.
		String keyName = (String) ((Map) fragment.resultList.get(which)).get("keyname");
		String data = (String) ((Map) fragment.resultList.get(which)).get(keyName);
		fragment.copyText = data;
		//create pop-up !
		fragment.copyDialog = new Dialog(fragment.getActivity());
		fragment.copyDialog.setTitle(fragment.copyText);
		
		LayoutInflater inflater = (LayoutInflater)fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout layout = (RelativeLayout)inflater.inflate(
				R.layout.dialog_ui_longclick, null);
		ListView dialogList = (ListView)layout.findViewById(R.id.dialog_ui_list);

		List<String> list = new ArrayList<String>();
		list.add("COPY");
		ArrayAdapter<String> newAdapter = new ArrayAdapter<String>(fragment.getActivity(),android.R.layout.simple_list_item_1, list);
		dialogList.setAdapter(newAdapter);
		dialogList.setOnItemClickListener(new CopyItemClickListener(this));
		
		fragment.copyDialog.setContentView(layout);
		fragment.copyDialog.show();		
		
		// Returning true consumes the press, so the short-tap action does not also run.
		return true;
	}
					
}
