/*
 * Loads and saves the user's lists as plists through PropertyList, and maps value objects to and
 * from plain maps by reflection. initialize and load fill each manager's static list only while it
 * is still null, so repeated calls keep edits made in memory. save and saveResults write the
 * current lists back. toMap and fromMap walk an object's non-static fields and store enums by
 * name. Only simple values survive the round trip.
 */
package com.dranoria.commons.util.image;

import com.tormerio.util.PropertyList;
import com.dranoria.barcode.search.ProductInfo;
import com.dranoria.barcode.search.ProductSummary;
import com.dranoria.barcode.search.StoreInfo;
import com.dranoria.deal.Deal;
import com.dranoria.history.BarcodeHistory;
import com.dranoria.history.ScanResult;
import com.dranoria.history2.HistoryItem;
import com.dranoria.history2.HistoryManager;
import com.dranoria.wishlist.Wishlist;
import com.dranoria.wishlist.WishlistManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the user's data as plists in the app's files: the scanned QR codes, the wish lists, the
 * generated QR codes and the settings, and turns the app's value objects into plist maps and back
 * (the dict keys are the objects' field names, enums are stored by name).
 */
public class DataSaver {

    /**
     * Names passed to PropertyList for loading and saving.
     */
    static final String RESULTS_FILE = "History_QRCode.plist";
    static final String WISHLIST_FILE = "WishList.plist";
    static final String CREATED_FILE = "QRCreate_History.plist";
    static final String SETTINGS_FILE = "Settings.plist";

    /** Loads every list that is not loaded yet; lists without a file start empty. */
    public static synchronized void initialize() {
        // Skipped once the results are loaded, so calling initialize again on a new onCreate keeps
        // unsaved changes.
        if (BarcodeHistory.results == null) {
            ArrayList results = new ArrayList();
            for (Object o : list(PropertyList.loadSavedConfig(RESULTS_FILE), "results")) {
                Map m = (Map) o;
                ScanResult r = new ScanResult();
                r.category = (String) m.get("category");
                r.typeLabel = (String) m.get("typeLabel");
                r.title = (String) m.get("title");
                // str turns a missing value into an empty string.
                r.rawText = str(m.get("rawText"));
                // A stored value that is not a list becomes an empty list.
                r.parsedFields = m.get("parsedFields") instanceof ArrayList ? (ArrayList) m.get("parsedFields") : new ArrayList();
                // removeResults matches by index, so each restored entry needs its own.
                r.index = ScanResult.counter++;
                results.add(r);
            }
            BarcodeHistory.results = results;
        }
        // The wish lists follow the same load-once rule in load.
        load();
        if (HistoryManager.items == null) {
            ArrayList items = new ArrayList();
            for (Object o : list(PropertyList.loadSavedConfig(CREATED_FILE), "items")) {
                Map m = (Map) o;
                items.add(new HistoryItem(str(m.get("text")), str(m.get("filePath"))));
            }
            HistoryManager.items = items;
        }
    }

    /** Loads the wish lists once; later calls keep the same objects. */
    public static synchronized void load() {
        if (WishlistManager.wishlists != null) {
            return;
        }
        ArrayList lists = new ArrayList();
        // Starting at -1 means an empty file gives max(nextId, 0), which leaves nextId unchanged.
        int maxId = -1;
        for (Object o : list(PropertyList.loadSavedConfig(WISHLIST_FILE), "wishlists")) {
            Map m = (Map) o;
            Wishlist w = new Wishlist(str(m.get("name")));
            // The id is restored only when stored as an Integer; otherwise the value set by the
            // Wishlist constructor is kept.
            if (m.get("id") instanceof Integer) {
                w.id = (Integer) m.get("id");
            }
            // For example, stored ids 2 and 7 push nextId to at least 8.
            maxId = Math.max(maxId, w.id);
            w.items = fromPlist(m, "items");
            // The count comes from the restored items, not from a stored field.
            w.itemCount = w.items.size();
            lists.add(w);
        }
        // removeWishlists matches by id, so new lists must not reuse a restored one.
        Wishlist.nextId = Math.max(Wishlist.nextId, maxId + 1);
        WishlistManager.wishlists = lists;
    }

    /** Writes the wish lists and the generated QR codes. */
    public static synchronized void save() {
        // A list that was never loaded is not written, so an empty in-memory state cannot replace
        // its file.
        if (WishlistManager.wishlists != null) {
            ArrayList lists = new ArrayList();
            for (Object o : WishlistManager.wishlists) {
                Wishlist w = (Wishlist) o;
                // name and id go into the same map that holds the items list.
                HashMap m = toPlist(w.items, "items");
                m.put("name", w.name);
                m.put("id", w.id);
                lists.add(m);
            }
            PropertyList.savePlist(wrap("wishlists", lists), WISHLIST_FILE);
        }
        if (HistoryManager.items != null) {
            ArrayList items = new ArrayList();
            for (Object o : HistoryManager.items) {
                HistoryItem item = (HistoryItem) o;
                HashMap m = new HashMap();
                m.put("text", item.text);
                m.put("filePath", item.filePath);
                items.add(m);
            }
            PropertyList.savePlist(wrap("items", items), CREATED_FILE);
        }
    }

    /** Writes the scanned QR codes, newest first as held. */
    public static synchronized void saveResults() {
        // Expects BarcodeHistory.results to be loaded, and writes it in its current order.
        ArrayList results = new ArrayList();
        for (Object o : BarcodeHistory.results) {
            ScanResult r = (ScanResult) o;
            HashMap m = new HashMap();
            m.put("category", r.category);
            m.put("typeLabel", r.typeLabel);
            m.put("title", r.title);
            m.put("rawText", r.rawText);
            // parsedFields is converted into plist-safe values first.
            m.put("parsedFields", plistValue(r.parsedFields));
            results.add(m);
        }
        PropertyList.savePlist(wrap("results", results), RESULTS_FILE);
    }

    /** The products stored under key; empty when root or the key is missing. */
    public static ArrayList fromPlist(Map root, String key) {
        ArrayList products = new ArrayList();
        for (Object o : list(root, key)) {
            products.add(readObject((Map) o));
        }
        return products;
    }

    /**
     * Each product is flattened by reflection in toMap.
     */
    public static HashMap toPlist(ArrayList products, String key) {
        return listToMap(products, key);
    }

    public static ProductSummary readObject(Map map) {
        return (ProductSummary) fromMap(new ProductSummary(), map);
    }

    public static HashMap summaryToMap(ProductSummary product) {
        return toMap(product);
    }

    /** "onlineResult" holds ProductInfo entries, "localResult" StoreInfo entries. */
    public static ArrayList readList(Map root, String key) {
        ArrayList result = new ArrayList();
        for (Object o : list(root, key)) {
            // The key alone decides the type each entry is read into.
            result.add(fromMap("localResult".equals(key) ? new StoreInfo() : new ProductInfo(), (Map) o));
        }
        return result;
    }

    /**
     * Only simple fields survive the flattening; nested lists and objects are dropped.
     */
    public static HashMap listToMap(ArrayList objects, String key) {
        ArrayList maps = new ArrayList();
        for (Object o : objects) {
            maps.add(toMap(o));
        }
        return wrap(key, maps);
    }

    public static Deal toDeal(Map map) {
        return (Deal) fromMap(new Deal(), map);
    }

    public static HashMap toMap(Deal deal) {
        return toMap((Object) deal);
    }

    /** The saved settings with both "sounds" and "vibrate" (on unless saved off), or null. */
    public static Map GetSettings() {
        // Returns null when no settings file exists. Otherwise a missing or non-Boolean "sounds"
        // or "vibrate" becomes TRUE, and the loaded map is changed in place.
        Map settings = PropertyList.loadSavedConfig(SETTINGS_FILE);
        if (settings != null) {
            for (String key : new String[] { "sounds", "vibrate" }) {
                if (!(settings.get(key) instanceof Boolean)) {
                    settings.put(key, Boolean.TRUE);
                }
            }
        }
        return settings;
    }

    public static void saveSettings(Map settings) {
        // A shallow HashMap copy of the caller's map is what gets written.
        PropertyList.savePlist(new HashMap(settings), SETTINGS_FILE);
    }

    private static ArrayList list(Map root, String key) {
        // A null root or a value that is not an ArrayList gives a new empty list, so callers never
        // get null.
        Object value = root == null ? null : root.get(key);
        return value instanceof ArrayList ? (ArrayList) value : new ArrayList();
    }

    private static HashMap wrap(String key, Object value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    private static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    /** A copy that PropertyList can write: maps, lists, strings, numbers, booleans and dates. */
    private static Object plistValue(Object value) {
        // Map keys become strings and any Iterable becomes an ArrayList, recursively. Other types
        // become their text, so a Long 5 is written as "5".
        if (value instanceof Map) {
            HashMap copy = new HashMap();
            for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                copy.put(String.valueOf(e.getKey()), plistValue(e.getValue()));
            }
            return copy;
        }
        if (value instanceof Iterable) {
            ArrayList copy = new ArrayList();
            for (Object o : (Iterable) value) {
                copy.add(plistValue(o));
            }
            return copy;
        }
        if (value == null || value instanceof Boolean || value instanceof Float || value instanceof Integer
                || value instanceof Date || value instanceof String) {
            return value;
        }
        return value.toString();
    }

    private static HashMap toMap(Object object) {
        HashMap map = new HashMap();
        for (Field f : fields(object.getClass())) {
            try {
                Object value = f.get(object);
                // Only enum, String, Integer, Float and Boolean values are stored; primitive int,
                // float and boolean fields arrive boxed and count. Nulls, longs, doubles and
                // collections are left out.
                if (value instanceof Enum) {
                    map.put(f.getName(), ((Enum) value).name());
                } else if (value instanceof String || value instanceof Integer || value instanceof Float
                        || value instanceof Boolean) {
                    map.put(f.getName(), value);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /** Sets each field found in map; absent or empty values keep the object's defaults. */
    private static Object fromMap(Object object, Map map) {
        if (map == null) {
            return object;
        }
        for (Field f : fields(object.getClass())) {
            Object value = map.get(f.getName());
            if (value == null) {
                continue;
            }
            try {
                Class type = f.getType();
                if (type.isEnum()) {
                    // A name that matches no constant throws IllegalArgumentException, which is
                    // caught below and leaves that field unchanged.
                    f.set(object, Enum.valueOf(type, value.toString()));
                } else if (type == String.class) {
                    // Any stored value fits a String field through toString; for example, an
                    // Integer 5 becomes "5".
                    f.set(object, value.toString());
                } else if (type == int.class && value instanceof Number) {
                    f.setInt(object, ((Number) value).intValue());
                } else if (type == float.class && value instanceof Number) {
                    f.setFloat(object, ((Number) value).floatValue());
                } else if (type == boolean.class && value instanceof Boolean) {
                    f.setBoolean(object, (Boolean) value);
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    private static ArrayList<Field> fields(Class type) {
        ArrayList<Field> fields = new ArrayList<Field>();
        // Walks from the class up to, but not including, Object. Static and compiler-generated
        // fields are skipped, and private fields are made accessible.
        for (Class c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }
}
