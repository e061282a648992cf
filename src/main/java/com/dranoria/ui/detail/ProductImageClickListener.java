package com.dranoria.ui.detail;

import android.view.View;


/**
 * The popup is built and shown on the first click and kept. Later clicks refresh its image and
 * description, and show it only when it is not already showing.
 */
class ProductImageClickListener implements View.OnClickListener{
final ProductDetailFragment fragment;

	ProductImageClickListener(ProductDetailFragment fragment) {
		this.fragment = fragment;
	}
	@Override
	public void onClick(View arg0) {
		if (fragment.zoomDialog == null) {
			ProductDetailPopupBuilder builder  = new ProductDetailPopupBuilder(fragment.getActivity());
			fragment.zoomDialog = builder.buildPopup(fragment.productImage.getDrawable(), fragment.scanResult.getProduct().description);
			fragment.zoomDialog.show();
		}
		else
		{
			if (!fragment.zoomDialog.isShowing()) {
				fragment.zoomDialog.setProductInfo(fragment.scanResult.getProduct().description, fragment.productImage.getDrawable());
				fragment.zoomDialog.show();
			}
		}
	}
}
