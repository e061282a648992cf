/*
 * Reads the pending deals response on a background thread and, when deals are enabled, parses it
 * into the home fragment's deals list. It then reports the result through the fragment's handler.
 * An empty list sends message 11 carrying dealsNoResult; otherwise it sends message 12 with no
 * object.
 */
package com.dranoria.ui.home;

import android.os.AsyncTask;
import android.os.Message;

import com.tormerio.util.Logger;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.deal.DealParser;

class ParseDealsTask extends AsyncTask<Integer, Integer, String> {
    final HomeFragment homeFragment;

    ParseDealsTask(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    protected String parseDeals(Integer... id) {
        String dealsString = "";
        try {
            // If the read fails, the string stays empty and the response is not cleared.
            dealsString = ScannerUtils.streamToString(homeFragment.dealsResponse.getInputStream(), "UTF-8");
            homeFragment.dealsResponse = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        Logger.logDebug("OUTPUT", "prepare to parse");

        // When deals are disabled, the list keeps its previous contents, and the size check below
        // reports on those.
        if (homeFragment.isDealsEnabled()) {
            DealParser parser = new DealParser();
            homeFragment.deals = parser.parseDeals(dealsString);
        }

        if (homeFragment.deals.size() == 0) {
            Message msg = new Message();
            msg.what = 11;
            msg.obj = DealsState.dealsNoResult;
            homeFragment.handler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = 12;
            homeFragment.handler.sendMessage(msg);
        }
        return null;
    }

    @Override
    protected String doInBackground(Integer... id) {
        return parseDeals(id);
    }

}
