/*
 * Builds response headers into a map from name to a list of values, appending repeated names in
 * the order they arrive.
 */
package com.tormerio.http;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class HeaderMap {
    private HashMap headers = new HashMap(0);

    HeaderMap() {
    }

    java.util.Map<String, java.util.List<String>> getMap() {
        return headers;
    }

    void addHeader(String key, String value) {
        // Empty names, null values and any Content-Length header are dropped. Only the
        // Content-Length test ignores case, so names that differ only in case get separate
        // entries.
        if (TextUtils.isEmpty(key) || value == null || key.equalsIgnoreCase("Content-Length")) return;
        ArrayList list = (ArrayList) headers.get(key);
        if (list != null) {
            list.add(value);
        } else {
            list = new ArrayList(1);
            list.add(value);
        }
        headers.put(key, list);
    }

}
