/*
 * Each call fetches the default preferences through the application context, so any Context, even
 * a short-lived Activity, may be passed and none is held. Each put opens its own editor for one
 * key, so several puts are separate writes and not one atomic change. An interrupted sequence of
 * puts can leave some keys written and others not.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes the app's default SharedPreferences. Writes are applied asynchronously;
 * reads in the same process see them at once. Putting a null string removes the key.
 */
public class SpUtils {

    private static SharedPreferences sp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static String getString(Context context, String key) {
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defValue) {
        // As with every getter here, a key stored under another type makes SharedPreferences throw
        // ClassCastException instead of returning the default.
        return sp(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    /**
     * Without a default a missing flag reads as true, so a first-run flag such as
     * "mIsFirstIn_1.3" holds until it is put to false.
     */
    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, true);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    /**
     * An alias of putBoolean; no other type has a short put.
     */
    public static void put(Context context, String key, boolean value) {
        putBoolean(context, key, value);
    }

    public static int getInt(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return sp(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        sp(context).edit().putLong(key, value).apply();
    }

    /**
     * Returns a copy, so a caller may change the set and put it back.
     */
    public static Set<String> getStringSet(Context context, String key) {
        Set<String> values = sp(context).getStringSet(key, null);
        // A missing key gives null, not an empty set. An empty set means one was stored with no
        // strings, so callers must check for null before iterating.
        return values == null ? null : new HashSet<>(values);
    }

    public static void putStringSet(Context context, String key, Set<String> values) {
        sp(context).edit().putStringSet(key, values).apply();
    }
}
