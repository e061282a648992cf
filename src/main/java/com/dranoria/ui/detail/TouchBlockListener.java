/*
 * Consumes every touch by returning true; the detail screen sets it on the rating bar so its stars
 * cannot be changed.
 */
package com.dranoria.ui.detail;

import android.view.MotionEvent;
import android.view.View;

class TouchBlockListener implements View.OnTouchListener{
final ProductDetailFragment fragment;

	TouchBlockListener(ProductDetailFragment productDetailFragment) {
		this.fragment = productDetailFragment;
	}
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return true;
	}
}
