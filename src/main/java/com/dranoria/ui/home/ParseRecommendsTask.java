/*
 * Reads the pending recommendation response on a background thread and parses it as product XML
 * into the home fragment's recommendItems. It then reports the result through the fragment's
 * handler. An empty list sends message 15 carrying recommendNoResult; otherwise it sends message
 * 13 with no object.
 */
package com.dranoria.ui.home;

import android.os.AsyncTask;
import android.os.Message;

import com.tormerio.util.Logger;
import com.dranoria.barcode.parser.ProductXmlParser;
import com.dranoria.commons.util.ScannerUtils;

class ParseRecommendsTask extends AsyncTask<Integer, Integer, String> {
    final HomeFragment homeFragment;

    ParseRecommendsTask(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    protected String parseRecommends(Integer... id) {
        String recommendResString = "";
        try {
            // If the read fails, the string stays empty and the response reference is kept.
            recommendResString = ScannerUtils.streamToString(homeFragment.recommendResponse.getInputStream(), "UTF-8");
            homeFragment.recommendResponse = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.logDebug("OUTPUT", "prepare to parse");
        ProductXmlParser parser = new ProductXmlParser();
        // Unlike the deals task, parsing is not gated by any setting, and the list is replaced on
        // every run.
        homeFragment.recommendItems = parser.parseProducts(recommendResString);
        Logger.logDebug("OUTPUT", "recommend res:" + homeFragment.recommendItems.size());

        if (homeFragment.recommendItems.size() == 0) {
            Message msg = new Message();
            msg.what = 15;
            msg.obj = RecommendState.recommendNoResult;
            homeFragment.handler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = 13;
            homeFragment.handler.sendMessage(msg);
        }

        return null;
    }

    @Override
    protected String doInBackground(Integer... id) {
        return parseRecommends(id);
    }

}
