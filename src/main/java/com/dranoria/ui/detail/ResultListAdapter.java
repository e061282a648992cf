/*
 * Feeds one tab's groups from OnlineResultFragment.groupsByTab to an ExpandableListView, reading
 * the group maps that buildGroups built on each call instead of keeping a copy. Group rows show a
 * source's lowest price; a group with several offers also shows a count and an expand arrow. Child
 * rows show each offer in the group's lst. Groups without lst, or with a single offer, have no
 * children.
 */
package com.dranoria.ui.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ihandysoft.barcode.R;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.commons.util.ScannerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class ResultListAdapter extends BaseExpandableListAdapter {
	/**
	 * The fragment supplies the groups, the activity used for inflation and the image options.
	 * listIndex picks this tab's list in groupsByTab.
	 */
	final OnlineResultFragment fragment;
	int listIndex;
	public ResultListAdapter(OnlineResultFragment f, int listIndex) {
		super();
		this.fragment = f;
		this.listIndex = listIndex;
	}

	/**
	 * Returns the offer at childPosition in the group's lst, or null for a group without lst, such
	 * as an item-mode group.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		ArrayList<ProductInfo> lst = (ArrayList<ProductInfo>)((HashMap<String, Object>)fragment.groupsByTab[listIndex].get(groupPosition)).get("lst");
		if ( lst == null ) 
			return null;
		return lst.get(childPosition);
	}

	public long getChildId(int groupPosition, int childPosition) {


		// Children use their position as their id, and -1 when the group has no lst.
		if ( ((ArrayList<ProductInfo>)((HashMap<String, Object>)fragment.groupsByTab[listIndex].get(groupPosition)).
				get("lst")) == null  ) 
			return -1;

		return childPosition;
	}

	/**
	 * Inflates a new row on every call instead of reusing convertView. A price at or below zero
	 * shows the too-low drawable with empty text. Any other price is formatted with the offer's
	 * currency code and ScannerUtils.getCountryCode().
	 */
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		if(getChild(groupPosition, childPosition)==null) return null;

		LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		convertView = inflater.inflate(R.layout.online_result_list_subitem, null);

		TextView itemTxtAuthor = ((TextView)convertView.findViewById(R.id.itemTxtAuthor));
		TextView itemTxtPrice = ((TextView)convertView.findViewById(R.id.itemTxtPrice));
		ImageView toolowImage = ((ImageView)convertView.findViewById(R.id.imgToolowTodisplay));
		ImageView productImage = ((ImageView)convertView.findViewById(R.id.imgProduct));
		ProductInfo pi = (ProductInfo) getChild(groupPosition, childPosition);
		itemTxtAuthor.setText(pi.getTitle());
		itemTxtAuthor.setTypeface(ScannerUtils.quinaryTypeface);
		
		if (pi.getPrice() <= 0.0f) {
			toolowImage.setImageResource(R.drawable.barcode_scan_to_low_to_display);
			itemTxtPrice.setText("");
		} else {
			itemTxtPrice.setText(ScannerUtils.formatCurrency(pi.getPrice(), pi.getCurrencyCode(), ScannerUtils.getCountryCode()));
			toolowImage.setImageDrawable(null);
		}
		// A bitmap already on the offer is shown directly.
		if (pi.getImage() != null) {
			productImage.setImageBitmap(pi.getImage());
		} else {
			// no bitmap yet: load it from its URL
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(pi.getImageURL(), productImage, fragment.imageOptions);
		}

		return convertView;
	}

	/**
	 * One offer counts as zero children, so only a group with two or more offers can expand. For
	 * example, an lst of 3 gives 3 and an lst of 1 gives 0.
	 */
	public int getChildrenCount(int groupPosition) {


		ArrayList<ProductInfo> lst = (ArrayList<ProductInfo>)((HashMap<String, Object>)fragment.groupsByTab[listIndex].get(groupPosition)).
				get("lst");
		if ( lst == null || (lst!=null && lst.size() <= 1) ) 
			return 0;

		return lst.size();
	}

	public Object getGroup(int groupPosition) {

		return fragment.groupsByTab[listIndex].get(groupPosition);
	}

	/**
	 * Reads the live list size, so it reflects the most recent buildGroups call for this tab.
	 */
	public int getGroupCount() {
		return fragment.groupsByTab[listIndex].size();
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Reuses convertView when one is given, so every view's visibility and text are set on each
	 * call.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView,  ViewGroup parent) {

		if ( convertView == null ) {
			LayoutInflater inflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			convertView = inflater.inflate(R.layout.online_result_list_item, null); 
		}

		((TextView)convertView.findViewById(R.id.itemTxtAuthor)).setTypeface(ScannerUtils.quaternaryTypeface);
		((TextView)convertView.findViewById(R.id.itemTxtAuthorSub)).setTypeface(ScannerUtils.quaternaryTypeface);
		TextView itemTxtPrice = ((TextView)convertView.findViewById(R.id.itemTxtPrice));
		((TextView)convertView.findViewById(R.id.txtCount)).setTypeface(ScannerUtils.quinaryTypeface);
		ImageView expandImage = ((ImageView)convertView.findViewById(R.id.imgExpand));
		ImageView toolowImage = ((ImageView)convertView.findViewById(R.id.imgToolowTodisplay));
		Map<String, Object> group = (Map<String, Object>) getGroup(groupPosition);


		((TextView)convertView.findViewById(R.id.itemTxtAuthor)).setText((String)group.get("sourceName"));
		((TextView)convertView.findViewById(R.id.itemTxtAuthorSub)).setText((String)group.get("sourceName"));
		itemTxtPrice.setText((String)group.get("lowestPrice"));
		// lowestPrice is empty exactly when buildGroups found no positive price, so empty text
		// selects the too-low drawable.
		if(itemTxtPrice.getText().equals(""))
		{
			toolowImage.setImageResource(R.drawable.barcode_scan_to_low_to_display);
		}else
		{
			toolowImage.setImageDrawable(null);
		}

		// One offer, or a group without "lst", shows the plain title. Several show the subtitle,
		// the expand arrow and a count such as "3 results".
		if(group.get("lst") == null || ((ArrayList<ProductInfo>)group.get("lst")).size()<=1)
		{
			convertView.findViewById(R.id.itemTxtAuthor).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.itemTxtAuthorSub).setVisibility(View.GONE);
			convertView.findViewById(R.id.txtCount).setVisibility(View.GONE);
			convertView.findViewById(R.id.imgExpand).setVisibility(View.GONE);

		}else
		{
			convertView.findViewById(R.id.itemTxtAuthor).setVisibility(View.GONE);
			convertView.findViewById(R.id.itemTxtAuthorSub).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.txtCount).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.imgExpand).setVisibility(View.VISIBLE);
			((TextView)convertView.findViewById(R.id.txtCount)).setText(
					String.valueOf(((ArrayList<ProductInfo>)group.get("lst")).size())+" results");

		}

		return convertView;
	}

	/**
	 * Group ids and child ids are list positions.
	 */
	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}	

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
