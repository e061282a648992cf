package com.dranoria.barcode.search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import com.tormerio.util.Logger;
import com.tormerio.util.PropertyList;
import com.dranoria.commons.util.image.DataSaver;

/**
 * Manages saving/loading caches for this app. 
 * Allows apps to save/load cache of store search result
 */
public class CacheManager {

    /**
     * Loads cached search results from a local cache file.
     * @param barcode The barcode string.
     *
     * @return a Map holding the cached search results; returns null if there is no matching cache file.
     */

	public Map loadCache(String barcode) {
     
		// The cache file name is "cache_" + barcode + ".plist".
		Map cache = PropertyList.loadSavedConfig("cache_"+barcode+".plist");
		Logger.logDebug("OUTPUT",  "reading cache file: cache_"+barcode);
		// Fallback for barcodes of 13 or more characters that start with a zero: retry with one
		// leading zero removed. For example, "0012345678905" retries as
		// "cache_012345678905.plist".
		if(cache == null && barcode.length()>=13 && barcode.startsWith("0")){
			String shortBarcode = barcode.substring(1);
			Logger.logDebug("OUTPUT",  "reading cache file: cache_"+shortBarcode);
			cache = PropertyList.loadSavedConfig("cache_"+shortBarcode+".plist");
		}
		return cache;
	}

    /**
     * Saves a search engine's search result to a cache file. Saves from the result threads run one
     * at a time, so the file always holds the state of the last one.
     *
     * @param search The search engine.
     */
	public static synchronized void saveCache(BarcodeSearch search) {
		Logger.logDebug("OUTPUT", "saving cache");
        Map map = new HashMap();
        ArrayList onlineArray = new ArrayList();
        // Each results map is locked while its lists are copied, so result threads putting into it
        // wait until the copy finishes.
        synchronized (search.onlineResults) {
        	Set entrySet =  search.onlineResults.entrySet();
        	Iterator iter  = entrySet.iterator();
        	while(iter.hasNext()){
        		Entry item = (Entry) iter.next();
        		ArrayList arr = (ArrayList)item.getValue();
        		onlineArray.addAll(arr);
        	}
            // The flattened list is converted to a map, and only its "onlineResult" entry is
            // saved.
            Map onlinemap = DataSaver.listToMap(onlineArray, "onlineResult");
            map.put("onlineResult", onlinemap.get("onlineResult"));
        }
        // pre-process local store array for saving
        ArrayList localStoreArray = new ArrayList();
        synchronized (search.localResults) {
        	Set entrySet =  search.localResults.entrySet();
        	Iterator iter  = entrySet.iterator();
        	while(iter.hasNext()){
        		Entry item = (Entry) iter.next();
        		ArrayList arr = (ArrayList)item.getValue();
        		localStoreArray.addAll(arr);
        	}
        	Map localmap = DataSaver.listToMap(localStoreArray, "localResult");
            map.put("localResult", localmap.get("localResult"));
        }
        Logger.logDebug("OUTPUT", "local store array saving size: "+localStoreArray.size());
        // pre-process product summary for saving
        map.put("productSummary", DataSaver.summaryToMap(search.product));
        map.put("review", search.reviews);
        // The saved name uses product.barcode exactly as given; loadCache must receive the same
        // string, or that string with one extra leading zero.
        map.put("barcode", search.product.barcode);
		Logger.logDebug("OUTPUT",  "saving cache into:cache_"+search.product.barcode);
        // A failed save is silent apart from the missing success log; no exception is raised.
        if(PropertyList.savePlist(map, "cache_"+search.product.barcode+".plist")){
			Logger.logDebug("OUTPUT",  "cache save success for barcode:"+search.product.barcode);
		}
    }
}
