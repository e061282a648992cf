/*
 * Background task that reads the fragment's pending request stream as UTF-8 and parses it into the
 * fragment's products list. It then posts msgProductsReady to the fragment's handler. A read
 * failure is printed and leaves the response empty, and that empty string is still passed to the
 * parser.
 */
package com.dranoria.ui.popular;

import android.os.AsyncTask;
import android.os.Message;

import com.dranoria.barcode.parser.ProductXmlParser;
import com.dranoria.commons.util.ScannerUtils;

class LoadProductsTask extends AsyncTask {
    final PopularFragment fragment;

    LoadProductsTask(PopularFragment fragment) {
        this.fragment = fragment;
    }

    protected String parseResponse(Integer... values) {

        String response = "";
        try {
            response = ScannerUtils.streamToString(fragment.request.getStream(),
                    "UTF-8");
            // The request is cleared only after a successful read; on failure it stays set.
            fragment.request = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ProductXmlParser parser = new ProductXmlParser();
        fragment.products = parser.parseProducts(response);
        Message msg = new Message();
        msg.what = fragment.msgProductsReady;
        fragment.handler.sendMessage(msg);

        return null;
    }


    @Override
    protected Object doInBackground(Object... params) {
        // execute is called with an Integer array, so this cast holds; the values themselves are
        // never read.
        return parseResponse((Integer[]) params);
    }
}
