/*
 * Starts an installed game from its package's launch intent and then, when this app may draw over
 * other apps, starts DanMuKuService with the package and display name so the floating window runs
 * over the game. launch runs startGame first, so no service is started for a package that has no
 * launcher activity.
 */
package com.alnoVo.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.xxlib.utils.log.Logger;

public class AppLauncher {
    /** Starts the game and, where overlays are allowed, the floating window over it; false when the game has no launcher activity. */
    public static boolean launch(String packageName, Context context, String name) {
        if (!startGame(packageName, context)) {
            Logger.warn("AppLauncher", "no launcher activity in " + packageName + " (" + name + ")");
            return false;
        }
        if (canStart(context)) {
            Intent service = new Intent(context, DanMuKuService.class);
            service.putExtra(DanMuKuService.EXTRA_PACKAGE, packageName);
            service.putExtra(DanMuKuService.EXTRA_NAME, name);
            context.startService(service);
        } else {
            Logger.warn("AppLauncher", "overlays not allowed: no floating window over " + packageName);
        }
        return true;
    }

    /** Starts the game's launcher activity; false when it has none. */
    public static boolean startGame(String packageName, Context context) {
        Intent intent = packageName == null ? null : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        // NEW_TASK is required when the context is not an Activity, such as the application or a
        // service, and it opens the game in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    /** Whether the floating window may be shown over other apps. */
    public static boolean canStart(Context context) {
        // Before API 23 the overlay permission is granted at install time, so only newer systems
        // depend on the user's setting.
        return Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context);
    }
}
