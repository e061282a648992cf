/*
 * Creates a wish list named from the dialog's text field and puts the current product's barcode
 * into it. An empty name does nothing, and the button's default dismissal closes the dialog.
 * Afterwards the title bar collapses and the options menu is rebuilt.
 */
package com.dranoria.ui.detail;

import android.content.DialogInterface;
import android.widget.Toast;

import com.tormerio.util.AppUtils;
import com.dranoria.wishlist.WishlistManager;

import java.util.Vector;

/**
 * OK action of the wish list dialog, in either button slot.
 */
class CreateWishListClickListener implements DialogInterface.OnClickListener {
final ProductDetailFragment fragment;

	CreateWishListClickListener(ProductDetailFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		if (fragment.newWishListName.getText().equals("")||fragment.newWishListName.getText()==null||fragment.newWishListName.getText().length()==0)
		{
		}
		else
		{
			WishlistManager.createWishlist(fragment.newWishListName.getText().toString());
			Vector<String> barcodes = new Vector<String>();
			Toast.makeText(AppUtils.appContext, "Wish List Added", Toast.LENGTH_SHORT).show();
			barcodes.add(fragment.scanResult.getProduct().barcode);
			// The product goes into the list at index size()-1, the last list. For example, with
			// two lists already there, the new one is index 2.
			WishlistManager.addProducts(WishlistManager.getWishlists().size()-1, barcodes);
			
			fragment.collapseTitleBar();
			fragment.getActivity().invalidateOptionsMenu();
		}
	}
}
