/*
 * Inflates or wraps a hot-deal item view, caches its child widgets and sets the saved indicator
 * from DealStore. It has no bind step, so callers fill the public views and set dealId themselves
 * before calling updateSaveIcon.
 */
package com.dranoria.ui.deals.detail;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ihandysoft.barcode.R;
import com.tormerio.util.AppUtils;
import com.dranoria.deal.DealStore;

public class HotItemHolder {
	
	public HotItemHolder(){
		// Inflated through the current activity with no parent; the caller attaches rootView.
		LayoutInflater inflater = (LayoutInflater) AppUtils.currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.rootView = inflater.inflate(R.layout.hot_item_ui, null);
		
		this.findViews();
	}
	
	public HotItemHolder(View itemView){
		this.rootView = itemView;
		
		this.findViews();
	}
	
	/**
	 * Only caches references; unlike the deal detail holder it applies no typefaces.
	 */
	private void findViews(){
		this.titleView = (TextView) this.rootView.findViewById(R.id.titleLabel);
		this.merchantLabel= (TextView) this.rootView.findViewById(R.id.merchantLabel);
		this.keywordTopView = (TextView) this.rootView.findViewById(R.id.keywordTopLabel);
		this.keywordBottomView = (TextView) this.rootView.findViewById(R.id.keywordBottomLabel);
		this.bigImageView = (ImageView) this.rootView.findViewById(R.id.deal_detail_bigImage);		
		this.merchantImageView = (ImageView) this.rootView.findViewById(R.id.merchantImageView);
		this.saveButton = (Button) this.rootView.findViewById(R.id.saveButton);
		this.dealImageView= (ImageView) this.rootView.findViewById(R.id.dealImg);	
	}
	
	/**
	 * Reads dealId, so the caller must assign it before calling this.
	 */
	public void updateSaveIcon(){
		if(DealStore.containsDeal(this.dealId)){
			this.dealImageView.setImageResource(R.drawable.deals_saved);
		}else{
			this.dealImageView.setImageResource(R.drawable.deals_unsaved);
		}
	}
	
	public String dealId;
	public View rootView;
	public TextView titleView;	
	public TextView keywordTopView;
	public TextView keywordBottomView;
	public TextView merchantLabel;
	public ImageView bigImageView;
	public ImageView merchantImageView;
	public Button saveButton;
	
	 /**
	  * Package-private indicator switched between the saved and unsaved drawables.
	  */
	 ImageView dealImageView;
	
}
