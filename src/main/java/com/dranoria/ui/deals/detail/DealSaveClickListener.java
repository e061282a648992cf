/*
 * Toggles a deal's saved state in DealStore when its save control is tapped. The clicked view's
 * tag indexes dealList. The deal found there is removed if stored or saved otherwise. The dealImg
 * sibling in the same RelativeLayout is switched to match, and a short toast confirms.
 */
package com.dranoria.ui.deals.detail;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ihandysoft.barcode.R;
import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.dranoria.deal.Deal;
import com.dranoria.deal.DealStore;

import java.util.ArrayList;

public class DealSaveClickListener implements View.OnClickListener{
    /**
     * Must be in the same order as the indexes stored in the clicked views' tags.
     */
    ArrayList  dealList;

	@SuppressWarnings("rawtypes")
	public DealSaveClickListener(ArrayList dealList) {
		this.dealList=dealList;
	}

	@Override
	public void onClick(View v) {
		// The tag must be an Integer that is a valid index into dealList.
		int index=(Integer) v.getTag();
		Deal deal=(Deal) this.dealList.get(index);
		
		if(DealStore.containsDeal(deal.dealID)){
			DealStore.removeDeal(deal.dealID);	
			((ImageView)((RelativeLayout)v.getParent()).findViewById(R.id.dealImg)).setImageResource(R.drawable.deals_unsaved);
			Toast.makeText(AppUtils.appContext, "Deals Unsaved", Toast.LENGTH_SHORT).show();	
		}else{		
			Bitmap bitmap = null;
	        Logger.logDebug("OUTPUT", "imageMap=null");
	        // The deal's picture is taken from the bigImage sibling of the clicked view.
	        ImageView imageView=(ImageView)((RelativeLayout)v.getParent()).findViewById(R.id.deal_detail_bigImage);
	        Logger.logDebug("OUTPUT", "ready to save");        
	        try{
	        	 // A drawable that is not a BitmapDrawable makes this cast throw, and the deal is
	        	 // then saved with no image.
	        	 bitmap=((BitmapDrawable)imageView.getDrawable()).getBitmap();
	        	 DealStore.saveDeal(deal,bitmap);
	        }catch (ClassCastException e) {
				DealStore.saveDeal(deal,null);
			}
	        
			((ImageView)((RelativeLayout)v.getParent()).findViewById(R.id.dealImg)).setImageResource(R.drawable.deals_saved);
			Toast.makeText(AppUtils.appContext, "Deals Saved", Toast.LENGTH_SHORT).show();
			}
	}
}
