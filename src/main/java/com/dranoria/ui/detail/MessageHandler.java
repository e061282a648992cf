/*
 * Runs the fragment's work for each message code on the handler's looper thread, so search
 * callbacks that post here reach the views from that thread. Codes not listed fall through to the
 * superclass unchanged.
 */
package com.dranoria.ui.detail;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class MessageHandler extends Handler {
	final ProductDetailFragment fragment;


	MessageHandler(ProductDetailFragment productDetailFragment) {
		fragment = productDetailFragment;
	}
	@Override
	public void handleMessage(final Message msg) {
		switch(msg.what) {
		case ProductDetailFragment.MSG_SEARCH:
			fragment.loadProductDetails();			
			break;
		case ProductDetailFragment.MSG_IMAGE:
			// An arg1 of 1 means the image result succeeded, so the image is shown without a
			// listener. Any other value forces a load whose listener later posts MSG_IMAGE_LOADED.
			if (msg.arg1 == 1) {
				fragment.loadImage((String)msg.obj, false);
			}
			else {
				fragment.loadImage((String)msg.obj, true);
			}
			break;
		case ProductDetailFragment.MSG_IMAGE_LOADED:
			fragment.productImageProgress.setVisibility(View.GONE);
			fragment.productImage.setVisibility(View.VISIBLE);
			break;
		case ProductDetailFragment.MSG_LOCAL_STORE:
			fragment.loadOnlineResults();
			break;	
		case ProductDetailFragment.MSG_REVIEWS:
			fragment.showReviews();
			break;		
		case ProductDetailFragment.MSG_RECOMMEND:
			fragment.loadRecommendations();
			break;			
		}
		super.handleMessage(msg);		
	}	
}
