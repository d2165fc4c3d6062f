/*
 * Walks the My Games list kept by PluginManager and removes every game whose package is no longer
 * installed, so the list keeps only games that can still be launched.
 */
package com.alnoVo.Utils;

import android.content.Context;

import com.alnoVo.Model.AppInfo;
import com.alnoVo.plugin.PluginManager;
import com.xxlib.utils.PackageUtils;

public class PluginCleaner {
    /** Drops the games of My Games that are no longer installed. */
    public static void cleanInvalidPlugins(Context context) {
        PluginManager manager = new PluginManager(context);
        for (AppInfo game : manager.getGames()) {
            if (!PackageUtils.isInstalled(context, game.getPackageName())) {
                manager.removeGame(game.getPackageName());
            }
        }
    }
}
