/*
 * Runnable that runs the fragment's scanResult search for its barcode, passing true as the second
 * argument.
 */
package com.dranoria.ui.detail;

class ProductSearchTask implements Runnable {
    final ProductDetailFragment fragment;

    ProductSearchTask(ProductDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.scanResult.search(fragment.barcode, true);
    }
}
