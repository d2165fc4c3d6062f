/*
 * Keeps one loader per process that holds the application context, so no activity is retained, and
 * load() builds a PluginManager on that context, calls getGames() and drops its result.
 */
package com.alnoVo.core;

import android.content.Context;

import com.alnoVo.plugin.PluginManager;

/** Opens the database of My Games at start, off the main thread (the first start creates it). */
public class PluginLoader {
    private static PluginLoader instance;
    private final Context context;

    private PluginLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PluginLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PluginLoader(context);
        }
        return instance;
    }

    public void load() {
        new PluginManager(context).getGames();
    }
}
