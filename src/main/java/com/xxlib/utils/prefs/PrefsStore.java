/*
 * Static getters and setters over SharedPreferences, in DEFAULT_FILE or in a named file opened in
 * private mode. init must run first, because every call opens its file through the stored context;
 * before that, calls throw NullPointerException. Each put commits at once, so the write completes
 * synchronously on the caller's thread before it returns.
 */
package com.xxlib.utils.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's key-value settings, in one SharedPreferences file unless a caller names another. */
public class PrefsStore {
    public static final String DEFAULT_FILE = "xx_prefs";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8090/";

    /**
     * Kept in a static field for the life of the process, so the application context is the one to
     * pass.
     */
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    private static SharedPreferences prefs(String file) {
        // The framework caches one instance per file name, so opening the file on every call costs
        // little.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return prefs(DEFAULT_FILE).getString(key, def);
    }

    public static void putString(String key, String value) {
        // commit blocks until the write finishes; its boolean result is not checked.
        prefs(DEFAULT_FILE).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean def) {
        return prefs(DEFAULT_FILE).getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        prefs(DEFAULT_FILE).edit().putBoolean(key, value).commit();
    }

    public static long getLong(String key, long def) {
        return prefs(DEFAULT_FILE).getLong(key, def);
    }

    public static void putLong(String key, long value) {
        prefs(DEFAULT_FILE).edit().putLong(key, value).commit();
    }

    /**
     * These forms take the file name last. Reading from a file that was never written returns the
     * default.
     */
    public static String getString(String key, String def, String file) {
        return prefs(file).getString(key, def);
    }

    public static void putString(String key, String value, String file) {
        prefs(file).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean def, String file) {
        return prefs(file).getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value, String file) {
        prefs(file).edit().putBoolean(key, value).commit();
    }

    public static void remove(String key, String file) {
        prefs(file).edit().remove(key).commit();
    }
}
