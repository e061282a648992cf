/*
 * Stand-in for the Google Analytics v2 SDK's GoogleAnalytics, which no registry serves.
 * Only the members the app calls: getInstance, getTracker, setDebug.
 * Nothing leaves the device: the trackers write their hits to the log (tag "GAv2").
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
    boolean debug;

    /**
     * The context is not used here, while the SDK's own getInstance uses it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** One tracker per id. */
    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(this, trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
