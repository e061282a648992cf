/*
 * Stand-in for the Google Analytics v2 SDK's Tracker (obfuscated here as com.google.b.a.a.aq).
 * setCustomDimension keeps the value for the following hits; sendEvent writes the hit,
 * with those dimensions, to the log (tag "GAv2") instead of sending it.
 */
package com.google.b.a.a;

import android.util.Log;

import java.util.TreeMap;

public class aq {
    private final aa analytics;
    private final String trackingId;
    private final TreeMap<Integer, String> dimensions = new TreeMap<Integer, String>();

    aq(aa analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /** setCustomDimension(int index, String value) */
    public synchronized void a(int index, String value) {
        if (value == null) dimensions.remove(index);
        else dimensions.put(index, value);
    }

    /** sendEvent(String category, String action, String label, Long value) */
    public synchronized void a(String category, String action, String label, Long value) {
        Log.i("GAv2", "event tid=" + trackingId + " ec=" + category + " ea=" + action + " el=" + label
                + " ev=" + value + " cd=" + dimensions + (analytics.debug ? " (debug)" : ""));
    }
}
