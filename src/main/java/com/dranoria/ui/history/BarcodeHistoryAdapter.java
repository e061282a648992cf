/*
 * Feeds the history fragment's barcode grid by reading items straight from the fragment's
 * barcodeItems list and selection flags from its checkedItems map, so changes show only after the
 * fragment swaps the list and calls notifyDataSetChanged. Each cell shows the product title, or
 * the barcode when the title is blank, plus a cached product image and a mask over selected cells.
 */
package com.dranoria.ui.history;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ihandysoft.barcode.R;
import com.tormerio.util.AppUtils;
import com.dranoria.barcode.search.ProductSummary;
import com.dranoria.commons.util.ScannerUtils;

class BarcodeHistoryAdapter extends BaseAdapter
{
	final HistoryFragment historyFragment;
	/**
	 * Bound to the activity that is current when the adapter is built; this one inflater serves
	 * every new cell.
	 */
	LayoutInflater inflater = (LayoutInflater) AppUtils.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	public BarcodeHistoryAdapter(HistoryFragment historyfragment)
	{
		historyFragment = historyfragment;
	}
	
	@Override
	public int getCount()
	{
		return historyFragment.barcodeItems.size();
	}
	
	@Override
	public Object getItem(int i)
	{
		return historyFragment.barcodeItems.get(i);
	}
	
	@Override
	public long getItemId(int i)
	{
		return i;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View mainlayout;
		ImageView image;
		TextView title;
		Log.d("DDD", "The image is not null" + position);
		// Recycled cells keep their image and text views as tags under resource-id keys, so only
		// new cells pay for findViewById.
		if (convertView == null)
		{
			mainlayout = inflater.inflate(R.layout.historyitem_ui_barcode, null);
			image = (ImageView) mainlayout.findViewById(R.id.historyitem_image_barcode);
			title = (TextView) mainlayout.findViewById(R.id.historyitem_text_barcode);
			mainlayout.setTag(R.id.barcode_image_tag, image);
			mainlayout.setTag(R.id.barcode_text_tag, title);
			convertView = mainlayout;
		}
		else
		{
			image = (ImageView) convertView.getTag(R.id.barcode_image_tag);
			title = (TextView) convertView.getTag(R.id.barcode_text_tag);
		}
		
		title.setTypeface(ScannerUtils.quinaryTypeface);
		// A null title, or one made only of spaces such as "  ", falls back to showing the
		// barcode.
		title.setText(((ProductSummary) historyFragment.barcodeItems.get(position)).title == null ||
				((ProductSummary) historyFragment.barcodeItems.get(position)).title.replaceAll(" ", "").length() == 0 ? 
				((ProductSummary) historyFragment.barcodeItems.get(position)).barcode : ((ProductSummary) historyFragment.barcodeItems.get(position)).title);
		
		// Cut the text to three lines with an ellipsis
		if (title.getLineCount() > 3){
			// Line index 2 is the third line, and cutting three characters before its end leaves
			// room for the ellipsis: a third line ending at offset 90 gives the first 87
			// characters plus "...".
			int endOfLastLine = title.getLayout().getLineEnd(2);
			title.setText(title.getText().subSequence(0, endOfLastLine- 3) + "...");
		}
			
		ProductSummary productSummary = (ProductSummary) historyFragment.barcodeItems.get(position);
		// The image file sits in app-private storage under the HSBarcode_ prefix; a missing or
		// unreadable file shows the no-image drawable from the fragment's imageOptions.
		String filePath = AppUtils.appContext.getFilesDir() + "/HSBarcode_" + productSummary.cachedImageName;
		ImageLoader.getInstance().displayImage("file://"+filePath, image, historyFragment.imageOptions);
		
	    ImageView mask = (ImageView) convertView.findViewById(R.id.barcode_history_item_mask);
        // A position seen for the first time is stored as unchecked, and the fragment's click
        // handlers rely on this entry when they unbox checkedItems.get(position).
        if (historyFragment.checkedItems.get(position) == null){
        	historyFragment.checkedItems.put(position, false);	
        }
        if (!historyFragment.checkedItems.get(position)){
        	mask.setVisibility(View.GONE);
        }else{
        	mask.setVisibility(View.VISIBLE);
        	Log.d("FFF", "The bar position of the item is"+ position);
        }
        return convertView;  
	}
}
