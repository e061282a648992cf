/*
 * Stand-in for the Google Analytics v2 SDK's GoogleAnalytics (obfuscated here as com.google.b.a.a.aa),
 * which no registry serves. Only the members the app calls: getInstance, getTracker, setDebug.
 * Nothing leaves the device: the trackers write their hits to the log (tag "GAv2").
 */
package com.google.b.a.a;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class aa {
    private static aa instance;
    private final Map<String, aq> trackers = new HashMap<String, aq>();
    boolean debug;

    /** getInstance(Context) */
    public static synchronized aa a(Context context) {
        if (instance == null) instance = new aa();
        return instance;
    }

    /** getTracker(String trackingId): one tracker per id. */
    public synchronized aq a(String trackingId) {
        aq tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new aq(this, trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    /** setDebug(boolean) */
    public void a(boolean debug) {
        this.debug = debug;
    }
}
