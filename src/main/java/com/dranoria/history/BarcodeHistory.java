/*
 * Keeps two histories: the static in-memory list of ScanResult entries, written out through
 * DataSaver.saveResults, and the list of ProductSummary entries in History_Barcode.plist, which is
 * loaded and rewritten on every call. A new entry goes to the front after any earlier entry with
 * the same content is removed. Removals work from sets of list positions.
 */
package com.dranoria.history;

import android.util.Log;

import com.tormerio.util.Logger;
import com.tormerio.util.PropertyList;
import com.dranoria.barcode.search.ProductSummary;
import com.dranoria.commons.util.image.DataSaver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

public class BarcodeHistory {

    private static final BarcodeHistory INSTANCE = new BarcodeHistory();

    /**
     * Null until assigned; addResult and removeResults throw NullPointerException while it is
     * null.
     */
    public static ArrayList results = null;

    public static final BarcodeHistory getInstance(){
        return INSTANCE;
    }

    /**
     * Drops every entry whose raw text matches the new one once all whitespace is removed, puts
     * the new entry at index 0 and persists, so a rescan moves to the top instead of repeating.
     */
    public static void addResult(ScanResult result) {

        // check whether duplicate exists or not
        Iterator it = results.iterator();
        Log.d("FFF", "The orgin source is in " + result.rawText);

        while(it.hasNext()){
            ScanResult cur = (ScanResult) it.next();
            if(equalsIgnoringWhitespace(cur.rawText, result.rawText)) {
                Log.d("FFF", "The qrcode source is in " + result.rawText);
                it.remove();
            }
        }
        results.add(0, result);
        DataSaver.saveResults();
    }

    // remove barcode record from the History_Barcode.plist
    public static void removeFromHistory(String barcode){
        // Removes every entry with that barcode and rewrites the whole file, even when nothing
        // matched.
        ArrayList al = DataSaver.fromPlist(PropertyList.loadSavedConfig("History_Barcode.plist"), "barcode");
        Iterator it1 = al.iterator();
        while (it1.hasNext()) {
            ProductSummary tmp = (ProductSummary) it1.next();

            if (tmp.barcode.equals(barcode)) {
                it1.remove();
            }
        }
        PropertyList.savePlist(DataSaver.toPlist(al, "barcode"), "History_Barcode.plist");
    }

    /**
     * Positions refer to the one snapshot loaded here, while each removal reloads and rewrites the
     * file by barcode. Earlier removals therefore never shift later positions, e.g. {0, 2} on [A,
     * B, C] removes A and C.
     */
    public static void removeHistoryIndexes(Vector set){
        ArrayList al = BarcodeHistory.loadHistory();
        Iterator it = set.iterator();
        while(it.hasNext()) {
            Integer tmp  = (Integer)it.next();
            int cur_index = tmp.intValue();
            Log.d("DDD", "The cur_index is" + cur_index);
            BarcodeHistory.removeFromHistory( ((ProductSummary) al.get(cur_index)).barcode );
        }
    }

    /**
     * The pattern also matches empty strings, which replaceAll replaces with nothing, so the net
     * effect strips every whitespace character: "ab c\n" equals "abc".
     */
    public static boolean equalsIgnoringWhitespace(String str1, String str2) {
        Pattern WS_PATTERN = Pattern.compile("\\s*|\t|\r|\n");
        final String result1 = WS_PATTERN.matcher(str1).replaceAll("");
        final String result2 = WS_PATTERN.matcher(str2).replaceAll("");
        return result1.equals(result2);
    }

    public static ArrayList loadHistory(){
        return DataSaver.fromPlist(PropertyList.loadSavedConfig("History_Barcode.plist"), "barcode");
    }

    /**
     * First collects the entries at the given positions, then removes them by their
     * ScanResult.index, so one removal cannot shift the positions of the others; it ends by
     * persisting.
     */
    public static void removeResults(Vector set) {
        // save item into a arraylist
        Iterator it1 = set.iterator();
        ArrayList tmpList = new ArrayList();
        while (it1.hasNext()) {

            // Each element is cast and unboxed, so anything but an Integer throws
            // ClassCastException.
            int index = (int) it1.next();
            tmpList.add(results.get(index));
        }
        // first use index num to find the item that need to be removed.
        Iterator it2 = tmpList.iterator();
        while (it2.hasNext()) {

            ScanResult tmp = (ScanResult)(it2.next());

            // second remove the item using index num
            Iterator iter = results.iterator();

            while(iter.hasNext()) {
                ScanResult cur = (ScanResult) iter.next();
                if (cur.index == tmp.index) {
                    iter.remove();
                }
            }
        }
        DataSaver.saveResults();
    }

    // save the new scanned product to history_barcode.plist
    public void saveHistory(ProductSummary productSummary){

        // remove product that already be scanned before.
        ArrayList al = DataSaver.fromPlist(PropertyList.loadSavedConfig("History_Barcode.plist"), "barcode");
        // Same move-to-front rule as addResult, but matching the exact barcode against the entries
        // in the file.
        Iterator it = al.iterator();

        while (it.hasNext()) {
            ProductSummary tmp = (ProductSummary) it.next();
            if (tmp.barcode.equals(productSummary.barcode)) {
                it.remove();
            }
        }
        // insert the current product to the beginning of the history file.
        al.add(0, productSummary);
        Log.d("FFF", "The barcode history barcode is " + productSummary.barcode);
        // The debug line records the return value of savePlist.
        Logger.logDebug("OUTPUT", "save history list res:" + PropertyList.savePlist(DataSaver.toPlist(al, "barcode"), "History_Barcode.plist"));
    }

    public ArrayList getResults() {
        return results;
    }
}
