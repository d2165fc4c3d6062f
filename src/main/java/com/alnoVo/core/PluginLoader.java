package com.alnoVo.core;

import android.content.Context;

import com.alnoVo.Model.AppInfo;
import com.alnoVo.plugin.PluginManager;

import java.util.ArrayList;
import java.util.List;

/** Loads the games of My Games into memory at start, for the screens that list them. */
public class PluginLoader {
    private static PluginLoader instance;
    private final Context context;
    private volatile List<AppInfo> games = new ArrayList<AppInfo>();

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
        games = new PluginManager(context).getGames();
    }
}
