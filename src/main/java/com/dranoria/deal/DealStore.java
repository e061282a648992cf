/*
 * Keeps the user's saved deals in a property-list file and in a static in-memory map; both hold a
 * list of deal maps under the DEALPLIST key. Every list operation first calls loadDealsMap, which
 * reads the file at most once per process. Changes are made to the cached list, and the whole list
 * is then written back. Saving a deal also writes its image and schedules an alarm a day before
 * expiry, and removing a deal cancels that alarm. Store and logo lookups read a separate bundled
 * asset list, which is cached on first use.
 */
package com.dranoria.deal;

import android.graphics.Bitmap;
import android.util.Log;

import com.tormerio.util.AppUtils;
import com.tormerio.util.Logger;
import com.tormerio.util.PropertyList;
import com.dranoria.commons.util.image.DataSaver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class DealStore {
    /**
     * Sorts the cached list in place by expiry date, moves deals whose expiry day has ended to the
     * back, rewrites the file in that order and returns newly built Deal objects. Live deals stay
     * in date order ahead of expired ones. Expired deals also stay in date order, because
     * removeAll and addAll keep relative order.
     */
    public static ArrayList getDeals(){
        loadDealsMap();
        Map savedMap = dealsMap !=null?dealsMap:new HashMap();
        ArrayList deals = new ArrayList();
        synchronized (savedMap) {
            ArrayList dealList = (ArrayList) savedMap.get("DEALPLIST");
            if (dealList == null) dealList = new ArrayList();
            Collections.sort(dealList, dealComparator);
            // we need to move expired deal to the end of the list
            ArrayList expiredList = new ArrayList();
            for(Object o: dealList) {
            	Deal d = DataSaver.toDeal((Map)o);
            	// Appending T235959Z means a deal counts as expired only after the last second of
            	// its expiry day. The quoted Z is a literal, so the time is read in the device's
            	// default zone. A blank or unparsable date gives null, and such a deal is never
            	// moved.
            	String date = String.format("%sT235959Z", d.expDate);
            	DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy'T'HHmmss'Z'", Locale.US);
            	Date parsed = null;
                try {
                    parsed = dateFormat.parse(date);
                } catch(ParseException pe) {
                    pe.printStackTrace();
                }
            	if (parsed != null && parsed.before(new Date()))
            		expiredList.add(o);
            }
            dealList.removeAll(expiredList);
            dealList.addAll(expiredList);
            Map map = new HashMap();
            map.put("DEALPLIST", dealList);
            PropertyList.savePlist(map, "HSDealCollectionPlist.plist");
            
            for(Object o: dealList) {
                Map hm = (Map) o;
                deals.add(DataSaver.toDeal(hm));
            }
        }
        return deals;
    }
    
    /**
     * Compares stored deal maps by date only, earliest first, with unreadable dates last. Each
     * comparison rebuilds both Deal objects and a new formatter.
     */
    static Comparator dealComparator = new Comparator() {
    	 
        public int compare(Object o1, Object o2) {
 
            return compareExpDate((Map) o1, (Map) o2);
        }

		private int compareExpDate(Map o1, Map o2) {
			Deal d1 = DataSaver.toDeal(o1);
			Deal d2 = DataSaver.toDeal(o2);
			String expDate1 = d1.expDate;
			String expDate2 = d2.expDate;
			DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
        	Date parsed1 = null;
        	Date parsed2 = null;
            try {
                parsed1 = dateFormat.parse(expDate1);
            } catch(ParseException pe) {
                pe.printStackTrace();
            }
            try {
                parsed2 = dateFormat.parse(expDate2);
            } catch(ParseException pe) {
                pe.printStackTrace();
            }
            // A deal without a readable date never expires, so it goes after every dated one.
            if (parsed1 == null || parsed2 == null)
                return parsed1 == parsed2 ? 0 : (parsed1 == null ? 1 : -1);
            if (parsed1.after(parsed2))
                    return 1;
            else if(parsed1.equals(parsed2))
                    return 0;
            else
                return -1;
		}
    };//Earliest expiration date first.
    
    /**
     * Builds 11:30:00 on the expiry day in the device zone, steps back 24 hours to the same time
     * on the day before, and schedules an alarm for that moment only if it has not yet passed. A
     * null deal or an unparsable date schedules nothing.
     */
    public static void scheduleNotification(Deal deal) {
        if(deal!=null){
            Log.d("DDD","The expDate is"+deal.expDate);
            String timeStr = "T113000Z";
            String dateStr = String.format("%s%s",deal.expDate,timeStr);
            Log.d("DDD","The dateString is"+dateStr);
            DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy'T'HHmmss'Z'", Locale.US);
            Date parsed = null;
            try {
                parsed = dateFormat.parse(dateStr);
            } catch(ParseException pe) {
                pe.printStackTrace();
            }
            if(parsed!=null){
            Date d = new Date();
            Calendar c = Calendar.getInstance() ; 
            c.setTime(parsed); 
            c.add(Calendar.HOUR, -24);
            Date datePre24 = c.getTime();
            Log.d("FFF", "The expire date is " + datePre24.toGMTString());
            Log.d("FFF", "The current date is " + d.toGMTString());
            if(!datePre24.before(new Date())){
                long now = d.getTime();
                long currentDate = datePre24.getTime();
                long duration = currentDate - now - 24*3600;
                Log.d("FFF", "The currentDate is " + currentDate);
                Log.d("FFF", "The now is " + now);
                Log.d("FFF", "The duration is " + duration);
                // The alarm receives the deal ID as its key, the GMT text of the firing moment and
                // that moment in epoch milliseconds. The duration above is only logged.
                AlarmScheduler.getInstance().scheduleAlarm(deal.dealID, datePre24.toGMTString(), currentDate);
            }
            }
        }
    }
    
    
    /**
     * If a deal with the same dealID is already stored, this returns at once without saving the
     * image or scheduling anything. Otherwise the list is date-sorted and written to the file
     * before the image and alarm steps, so a failure while writing the image still leaves the deal
     * saved.
     */
    public static void saveDeal(Deal deal, Bitmap deal_bitmap) {
        loadDealsMap();
        ArrayList dealList = (ArrayList) dealsMap.get("DEALPLIST");
        if (dealList == null) dealList = new ArrayList();
        for (Iterator iterator = dealList.iterator(); iterator.hasNext(); ) {
            Map hm = (Map) iterator.next();
            if (hm.get("dealID").equals(deal.dealID)) {
                return;
            }
        }
        dealList.add(DataSaver.toMap(deal));
        Log.d("transfer", "before sort");
        Collections.sort(dealList, dealComparator);
        Log.d("transfer", "finished sort");
        // move deals that have not expired yet to the end of the list
        ArrayList activeList = new ArrayList();
        // This pass moves unexpired deals, and those without a readable date, to the back. The
        // stored order after a save therefore has expired deals first, and getDeals later reorders
        // the list with expired deals last.
        for (Iterator iterator = dealList.iterator(); iterator.hasNext(); ) {
        	Log.d("transfer", "in");
            Map temp = (Map) iterator.next();
        	String date = String.format("%sT235959Z", temp.get("expDate"));
        	Log.d("transfer", "format finished");
        	DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy'T'HHmmss'Z'", Locale.US);
        	Date parsed = null;
            try {
                parsed = dateFormat.parse(date);
            } catch(ParseException pe) {
                pe.printStackTrace();
            }
        	Date compareDate = new Date();
        	Log.d("transfer", "compare date");
        	if (parsed == null) Log.d("transfer", "expire date null");
        	if (parsed == null || parsed.after(compareDate))
        		activeList.add(temp);
		}
        dealList.removeAll(activeList);
        dealList.addAll(activeList);
        Log.d("transfer", "finished remove");
        // A new outer map wraps the same list object, so the cached map and the file hold the same
        // order.
        dealsMap = new HashMap();
        dealsMap.put("DEALPLIST", dealList);
        Log.d("transfer", "before save");
        PropertyList.savePlist(dealsMap, "HSDealCollectionPlist.plist");
        Log.d("transfer", "saved");
        String ID = deal.dealID;
        
        if (deal_bitmap != null) {
            try {
                File filesDir = AppUtils.appContext.getFilesDir();
                File imageFile = new File(filesDir, "HSDeals_" + ID + ".png");
                // The image is written only when its canonical path lies under the files
                // directory, so an ID whose path parts such as .. lead elsewhere produces no file.
                // The image is a PNG at quality 100, a value that PNG compression ignores.
                if (isInsideDir(filesDir, imageFile)) {
                    FileOutputStream os = new FileOutputStream(imageFile);
                    Logger.logDebug("OUTPUT", "saving dir:" + AppUtils.appContext.getFilesDir() + "/HSDeals_" + ID + ".png");
                    deal_bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                    os.flush();
                    os.close();
                }
            } catch(FileNotFoundException e) {
                e.printStackTrace();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
        
        scheduleNotification(deal);
    }

    private static boolean isInsideDir(File dir, File file) throws IOException {
        // The trailing separator makes a sibling directory whose name merely begins with the same
        // text fail the prefix check.
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    public static boolean containsDeal(String ID) {
        loadDealsMap();
        ArrayList dealList = (ArrayList) dealsMap.get("DEALPLIST");
        if (dealList == null) dealList = new ArrayList();
        boolean found = false;
        for (Iterator iterator = dealList.iterator(); iterator.hasNext(); ) {
            Map hm = (Map) iterator.next();
            if (hm.get("dealID").equals(ID)){
            	found = true;
            }
        }
        return found;
    }
    
    private static Map dealsMap = null;
    /**
     * The file is read only while the cache is null. Once the cache is set, later calls reuse it
     * and never reread the file. A missing file yields an empty map holding an empty DEALPLIST
     * list.
     */
    private static void loadDealsMap() {
    	Log.d("transfer", "entering checkAndLoadDealsMap");
        if (dealsMap == null) {
            dealsMap = PropertyList.loadSavedConfig("HSDealCollectionPlist.plist");
            if (dealsMap == null)
            {
                dealsMap = new HashMap();
                ArrayList dealList = new ArrayList();
                dealsMap.put("DEALPLIST", dealList);
            }
        }
        Log.d("transfer", "finished checkAndLoadDealsMap");
    }

    /**
     * Removes at most one entry, the last one whose dealID matches. The file is rewritten only
     * when something was removed, and the alarm for the ID is cancelled whether or not a deal was
     * found.
     */
    public static void removeDeal(String ID) {
        loadDealsMap();
        ArrayList dealList = (ArrayList) dealsMap.get("DEALPLIST");
        int position = -1;
        for(int i = 0; i < dealList.size(); i++){
            Map hm = (Map) dealList.get(i);
            if(hm.get("dealID").equals(ID)){
                position = i;
            }
        }
        if(position>=0){
            dealList.remove(position);
            dealsMap = new HashMap();
            dealsMap.put("DEALPLIST", dealList);
            PropertyList.savePlist(dealsMap, "HSDealCollectionPlist.plist");
        }
        // delete alarm
        cancelNotification(ID);
    }
    
    public static void cancelNotification(String ID){
        if(ID!=null){
            AlarmScheduler.getInstance().removeItem(ID);
        }
    }

    private static ArrayList storeList;
    /**
     * Compares the lower-cased query with each stored name after the stored name is lower-cased
     * and stripped of apostrophes, so a query that still holds an apostrophe finds nothing. When
     * several entries match, the last one wins, and no match returns null. The list is read from
     * the bundled asset once and then cached.
     */
    public static Map findStore(String name) {
        String storeName = name.toLowerCase();
        if (storeList == null) storeList = (ArrayList) PropertyList.loadAssetConfig("Deals.plist").get("StoreList");
        Map selStore = null;
        for(Iterator iterator = storeList.iterator(); iterator.hasNext(); ) {
            Map hm = (Map) iterator.next();
            String entryName = (String)hm.get("Name");
            if (entryName.toLowerCase().replace("'", "").equals(storeName)) {
                selStore = hm;
            }
        }
        return selStore;
    }
    
    private static ArrayList storeLogoList;
    /**
     * Uses the same matching as findStore over the logo list and returns the ImageName of the last
     * matching entry, or null.
     */
    public static String getStoreLogo(String name) {
        String storeName = name.toLowerCase();
        if (storeLogoList == null) storeLogoList = (ArrayList) PropertyList.loadAssetConfig("Deals.plist").get("StoreLogoList");
        String image = null;
        for(Iterator iterator = storeLogoList.iterator(); iterator.hasNext(); ) {
            Map hm = (Map) iterator.next();
            String entryName = (String)hm.get("Name");
            if (entryName.toLowerCase().replace("'", "").equals(storeName)) {
               image = (String)hm.get("ImageName");
            }
        }
        return image;
    }
    
}
