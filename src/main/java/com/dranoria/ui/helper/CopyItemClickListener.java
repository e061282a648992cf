/*
 * Handles taps in the long-press pop-up. Its only row, index 0, copies the text stored on the
 * fragment to the clipboard and then closes the pop-up.
 */
package com.dranoria.ui.helper;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;

class CopyItemClickListener implements AdapterView.OnItemClickListener
{
	
	/**
	 * Reaches the fragment's copyText and copyDialog through the long-click listener that created
	 * this one.
	 */
	final ResultItemLongClickListener parentListener;
	
	CopyItemClickListener(ResultItemLongClickListener l)
	{
		parentListener = l;
	}
	
	@Override
	public void onItemClick(AdapterView av, View v, int which, long row)
	{
		if(which == 0)
		{
			ClipboardManager clipboard = (ClipboardManager) parentListener.fragment.getActivity()
					.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard
					.setText(parentListener.fragment.copyText);
			parentListener.fragment.copyDialog.dismiss();
		}
	}
				
}
