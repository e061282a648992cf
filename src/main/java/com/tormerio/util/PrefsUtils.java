/*
 * Typed wrappers over SharedPreferences in which every key gets a preferences file of its own,
 * named after the key, holding one entry under that same key. Writes use commit, so they finish
 * storing before they return. Reads fall back to fixed defaults when nothing is stored: -1 for
 * int, 0 for long, false for boolean and null for string. Every call needs AppUtils.appContext to
 * be set first.
 */
package com.tormerio.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PrefsUtils {
    /**
     * A stored -1 can't be told apart from a missing value.
     */
    public static int getInt(String key) {
        int result = -1;
        // The key names both the file and the entry, so reading a key as a different type from the
        // one it was stored with throws ClassCastException.
        final SharedPreferences sp = AppUtils.appContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        if (null != sp) {
            result = sp.getInt(key, -1);
        }
        return result;
    }

    public static void putInt(String key, int value) {
        final SharedPreferences sp = AppUtils.appContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        final Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putLong(String key, long value) {
        final SharedPreferences sp = AppUtils.appContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        final Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void putString(String key, String value) {
        final SharedPreferences sp = AppUtils.appContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        final Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putBoolean(String key, boolean value) {
        final SharedPreferences sp = AppUtils.appContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        final Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String getString(String key) {
        String result = null;
        final SharedPreferences sp = AppUtils.appContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        if (null != sp) {

            result = sp.getString(key, null);
        }
        return result;
    }

    public static boolean getBoolean(String key) {
        boolean result = false;
        final SharedPreferences sp = AppUtils.appContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        if (null != sp) {

            result = sp.getBoolean(key, false);
        }
        return result;
    }

    public static long getLong(String key) {
        long result = 0;
        final SharedPreferences sp = AppUtils.appContext.getSharedPreferences(key, Context.MODE_PRIVATE);
        if (null != sp) {
            result = sp.getLong(key, 0);
        }
        return result;
    }
}
