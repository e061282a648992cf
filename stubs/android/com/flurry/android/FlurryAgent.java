/*
 * Stand-in for Flurry's FlurryAgent (the SDK with this static API is not served by a registry).
 * Only the static members the app calls: onStartSession, onEndSession, logEvent and three boolean
 * settings, whose names the app's calls do not show (a, b, c). Events of an open session are
 * written to the log (tag "Flurry") instead of being sent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {
    private static String apiKey;
    private static int sessions;
    private static boolean flagA, flagB, flagC;

    private FlurryAgent() {
    }

    /**
     * The real SDK sends session data to Flurry's servers; this stub only counts the session and
     * logs the key.
     */
    public static synchronized void onStartSession(Context context, String key) {
        apiKey = key;
        sessions++;
        Log.i("Flurry", "session start key=" + key);
    }

    public static synchronized void onEndSession(Context context) {
        if (sessions > 0) {
            sessions--;
        }
        Log.i("Flurry", "session end key=" + apiKey + (sessions > 0 ? " (" + sessions + " still open)" : ""));
    }

    public static synchronized void logEvent(String eventId, Map<String, String> params) {
        if (sessions == 0) {
            Log.w("Flurry", "event outside a session dropped: " + eventId);
            return;
        }
        Log.i("Flurry", "event " + eventId + " " + new TreeMap<String, String>(params));
    }

    /** one of the boolean settings (log, crash capture, ...) */
    public static void a(boolean value) {
        flagA = value;
    }

    public static void b(boolean value) {
        flagB = value;
    }

    public static void c(boolean value) {
        flagC = value;
    }
}
