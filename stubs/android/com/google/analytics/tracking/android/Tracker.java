/*
 * Stand-in for the Google Analytics v2 SDK's Tracker.
 * setCustomDimension keeps the value for the following hits; sendEvent writes the hit,
 * with those dimensions, to the log (tag "GAv2") instead of sending it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.TreeMap;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private final TreeMap<Integer, String> dimensions = new TreeMap<Integer, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public synchronized void setCustomDimension(int index, String value) {
        if (value == null) dimensions.remove(index);
        else dimensions.put(index, value);
    }

    public synchronized void sendEvent(String category, String action, String label, Long value) {
        Log.i("GAv2", "event tid=" + trackingId + " ec=" + category + " ea=" + action + " el=" + label
                + " ev=" + value + " cd=" + dimensions + (analytics.debug ? " (debug)" : ""));
    }
}
