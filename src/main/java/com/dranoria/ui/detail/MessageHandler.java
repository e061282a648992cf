package com.dranoria.ui.detail;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Dispatches the fragment's MSG_* codes. Unknown codes do nothing beyond the base Handler call.
 */
class MessageHandler extends Handler {
	final ProductDetailFragment fragment;


	MessageHandler(ProductDetailFragment productDetailFragment) {
		fragment = productDetailFragment;
	}
	@Override
	public void handleMessage(final Message msg) {
		// message codes match the MSG_* fields of ProductDetailFragment
		switch(msg.what) {
		case 10:
			fragment.loadProductDetails();			
			break;
		case 11:
			// 1 means the saved file is loaded directly; any other value forces a load with a
			// listener.
			if (msg.arg1 == 1) {
				fragment.loadImage((String)msg.obj, false);
			}
			else {
				fragment.loadImage((String)msg.obj, true);
			}
			break;
		case 15:
			fragment.productImageProgress.setVisibility(View.GONE);
			fragment.productImage.setVisibility(View.VISIBLE);
			break;
		case 12:
			fragment.loadOnlineResults();
			break;	
		case 13:
			fragment.showReviews();
			break;		
		case 14:
			fragment.loadRecommendations();
			break;			
		}
		super.handleMessage(msg);		
	}	
}
