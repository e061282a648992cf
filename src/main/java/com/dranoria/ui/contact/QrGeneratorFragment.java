/*
 * Shows the history of created QR codes with multi-select deletion. items is reloaded from
 * HistoryManager on view creation, on onPrepare and after each delete. selectedItems maps item
 * indices to true. In normal mode, a tap opens the detail screen and a long press enters edit mode
 * with that item selected. In edit mode, taps toggle selection and the title bar count follows the
 * map's size. The "Delete" action removes the chosen indices through HistoryManager.
 */
package com.dranoria.ui.contact;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ihandysoft.barcode.R;
import com.tormerio.push.BaseFragment;
import com.tormerio.push.EditMode;
import com.dranoria.MainActivity;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.history2.HistoryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class QrGeneratorFragment extends BaseFragment {
	ListView listView =  null;	
	private RelativeLayout emptyView = null;
	@SuppressLint("UseSparseArrays")
	Map selectedItems = new HashMap();
	ArrayList items = null;	
	QrGeneratorAdapter adapter = null;
	/**
	 * Built in onCreateView and read by the adapter for each icon.
	 */
	DisplayImageOptions imageOptions;
	
	@Override
	public String getPageName() {
		return "QR Code Creator";
	}
	@Override
	public void onSearch(String actionName) {
		// Only "Delete" is handled. The chosen indices are gathered into a TreeSet, so
		// HistoryManager receives them in ascending order without duplicates. An empty selection
		// just collapses the title bar.
		if (actionName.equals("Delete")) {
			Set keySet = selectedItems.keySet();
			Set removeSet = new TreeSet(); 
			if (keySet.size() != 0) {
				Iterator iter = keySet.iterator();
				while(iter.hasNext()) {
					Integer index = (Integer) iter.next();
					Boolean value = (Boolean) selectedItems.get(index);
					if (value) {
						removeSet.add(index);
					}
				}
				HistoryManager.removeItems(removeSet);
				selectedItems.clear();
				// The selection is now empty, so the title count drops to 0.
				setTitleBarState(selectedItems.size());
				items = HistoryManager.getItems();
				adapter.notifyDataSetChanged();
			} else {
				collapseTitleBar();
			}
		}
	}
	@Override
	public int getMenuId() {
		// Returns menu id 1 in edit mode and 0 otherwise. The long-press handler calls
		// invalidateOptionsMenu so that this is read again.
		return (editMode == EditMode.EDIT) ? 1 : 0;
	}

	@Override
	public String[] getActions() {
		return new String[] { "Delete"};
	}
	@Override
	public int[] getIconIds() {
		return new int[] { R.drawable.navigationbar_delete_button};
	}
	@Override
	public void onPrepare() {
		super.onPrepare();
		Log.d("FFF", "The backfromStack has been called!");	
		// The list is reloaded when the page comes back. The adapter is null until onCreateView
		// has run.
		items = HistoryManager.getItems();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onRelease() {
		// Leaving edit mode brings the add row back and clears every mask on the next redraw.
		editMode = EditMode.NORMAL;
		selectedItems.clear();
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onRefresh() {
		// Selects every index from 0 to items.size() - 1.
		for (int i = 0; i < items.size(); i++) {
			selectedItems.put(i, true);
		}
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onReset() {
		// Removes every index, since the adapter and the tap handler take any key as selected and
		// the title count is the map size.
		for (int i = 0; i < items.size(); i++) {
			selectedItems.remove(i);
		}
		setTitleBarState(selectedItems.size());
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.qrgenerator, container, false);	
		listView = (ListView) rootView.findViewById(R.id.QRGENLISTVIEW);
		items = HistoryManager.getItems();	
		emptyView = (RelativeLayout) rootView.findViewById(R.id.qrgen_no_qr);
		imageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisc(false).build();
		listView.setEmptyView(emptyView);
		TextView emptyText = (TextView) rootView.findViewById(R.id.qrcreator_noqr_text);
		emptyText.setTypeface(ScannerUtils.quinaryTypeface);
		setupListView();
		return rootView;
	}
	
	public void setupListView() {
		// The adapter is kept across calls and only rebuilt when missing; it always reads the
		// current items.
		items = HistoryManager.getItems();

		if (adapter == null) {
			adapter = new QrGeneratorAdapter(this);
		}
		

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {					
				if (editMode == EditMode.NORMAL) {
					// Row 0 is the "add new" button, so item indices are shifted by one
					QrDetailFragment fragment = QrDetailFragment.newInstance(position - 1);	
				    MainActivity activity = (MainActivity) getActivity();
				    activity.fragJumpMgr.jumpTo(fragment);
				} else {
					// Edit mode has no add row, so position is already the item index, and a tap
					// toggles its key.
					if (selectedItems.get(position) == null) {
						selectedItems.put(position, true);
						setTitleBarState(selectedItems.size());
					} else {
						selectedItems.remove(position);
						setTitleBarState(selectedItems.size());
					}
					adapter.notifyDataSetChanged();
				}		
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
				// Entering edit mode drops the add row. position - 1 turns the normal-mode row
				// into an item index, so a long press on row 3 selects item 2. In edit mode the
				// row is the item index already, and the add row has no item.
				int index = (editMode == EditMode.EDIT) ? position : position - 1;
				// A negative index is the add row in normal mode. Returning true consumes the
				// press without entering edit mode.
				if (index < 0) {
					return true;
				}
				// Edit mode is set before the adapter is notified, so the redraw drops the add row
				// and uses item indices.
				selectedItems.clear();				
				editMode = EditMode.EDIT;				
				onTitleBarAction(listView.getCount());
				MainActivity activity = (MainActivity) getActivity();
				// Forces the options menu to be rebuilt, so getMenuId now returns 1.
				activity.invalidateOptionsMenu();				
				selectedItems.put(index, true);
				setTitleBarState(selectedItems.size());
				
				adapter.notifyDataSetChanged();
				return true;
			}
		});
	}	
}
