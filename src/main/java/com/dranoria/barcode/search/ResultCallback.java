package com.dranoria.barcode.search;

import java.util.ArrayList;

/**
 * Receives a search's results as they arrive: the product image, the online results and later
 * changes to them, the local store results and the reviews.
 */
public interface ResultCallback {
	public void onProductImage(String imageUrl, boolean cached);
	public void onOnlineResult(BarcodeSearch search);
	public void onLocalResult(BarcodeSearch search);
	public void onOnlineResultChanged(BarcodeSearch search);
	public void onReviewsLoaded(ArrayList reviews);
}
