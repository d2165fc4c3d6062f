package com.alnoVo.Utils;

import android.content.Context;
import android.content.Intent;

import com.alnoVo.DanMuKu.Main.DanMuKuService;
import com.xxlib.utils.log.Logger;

public class AppLauncher {
    /** Starts the game's launcher activity and the floating window over it; false when it has none. */
    public static boolean launch(String packageName, Context context, String name) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            Logger.warn("AppLauncher", "no launcher activity in " + packageName + " (" + name + ")");
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        context.startService(new Intent(context, DanMuKuService.class)
                .putExtra(DanMuKuService.EXTRA_PACKAGE, packageName).putExtra(DanMuKuService.EXTRA_NAME, name));
        return true;
    }
}
