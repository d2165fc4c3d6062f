package com.alnoVo.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.xxlib.utils.log.Logger;

public class AppLauncher {
    /** Starts the game's launcher activity; false when it has none. */
    public static boolean launch(String packageName, Context context, String name) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger.warn("AppLauncher", "no launcher activity in " + packageName + " (" + name + ")");
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /** Whether the app may show its windows over other apps. */
    public static boolean canStart(Context context) {
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }
}
