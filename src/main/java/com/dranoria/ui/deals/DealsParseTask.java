/*
 * Reads the fragment's pending deals response stream off the main thread, parses it into Deal
 * objects, drops those without a keyword, and posts the outcome to the fragment's handler. A
 * non-empty list is sent as msgParsed with the list in obj; an empty one is sent as msgLoadFailed
 * with arg1 set to 2. The task does nothing in onPostExecute, so the handler is the only way
 * results reach the fragment.
 */
package com.dranoria.ui.deals;

import android.os.AsyncTask;
import android.os.Message;

import com.tormerio.util.Logger;
import com.dranoria.commons.util.ScannerUtils;
import com.dranoria.deal.Deal;
import com.dranoria.deal.DealParser;

import java.util.ArrayList;

class DealsParseTask extends AsyncTask<Integer, Integer, String> {
    final DealsFragment fragment;

    DealsParseTask(DealsFragment fragment) {
        this.fragment = fragment;
    }

    protected String parseDeals(Integer... params) {
        String content = "";
        try {
            // dealsRequest is cleared only when reading succeeds. If reading throws, the stack
            // trace is printed and the parser gets an empty string.
            content = ScannerUtils.streamToString(fragment.dealsRequest.getStream(), "UTF-8");
            fragment.dealsRequest = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.logDebug("OUTPUT", "prepare to parse");
        DealParser dealParser = new DealParser();
        // The list reaches the fragment on its handler's thread, so the grid never sees it change.
        ArrayList<Deal> hotDeals = dealParser.parseDeals(content);
        if (hotDeals.size() != 0) {
            // Keyword-less deals are collected first and removed in a second pass, because
            // removing while indexing forward would skip the element after each removal.
            ArrayList<Deal> deleteArray = new ArrayList<Deal>();
            for (int i = 0; i < hotDeals.size(); i++) {
                Deal deal = hotDeals.get(i);
                if (deal.keyword == null) {
                    deleteArray.add(deal);
                }
            }
            for (int i = 0; i < deleteArray.size(); i++) {
                hotDeals.remove(deleteArray.get(i));
            }
        }

        Logger.logDebug("OUTPUT", "deals array count:" + hotDeals.size());


        // An empty result leaves hotDeals null rather than an empty list (msgLoadFailed).
        if (hotDeals.size() == 0) {    //cannot load data

            Message msg = new Message();
            msg.what = fragment.msgLoadFailed;
            msg.arg1 = 2;
            fragment.handler.sendMessage(msg);
        } else {
            Message msg = new Message();
            msg.what = fragment.msgParsed;
            msg.obj = hotDeals;

            fragment.handler.sendMessage(msg);
        }


        return null;
    }

    @Override
    protected String doInBackground(Integer... params) {
        return parseDeals(params);
    }
}
