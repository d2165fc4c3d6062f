/*
 * Passes a game's data between screens through a single holder whose get and set are synchronized.
 * show opens an ad either as a game's detail screen, started through LoadingSplashADActivity with
 * the ad's type, app name and package, or as a URL in whatever app can view it.
 */
package com.alnoVo.cache;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.alnoVo.View.LoadingSplashADActivity;
import com.proto.message.AdProtocol;
import com.protocol.model.TaskProtocol;

/** Hands a game's data to the detail screen: one screen sets it, the detail reads and clears it. */
public class SoftwareCache {
    public static class SoftwareCacheHolder {
        private static final SoftwareCacheHolder instance = new SoftwareCacheHolder();
        /**
         * The only stored value, read and written under the holder's lock; clearing it means
         * calling setSoftware(null).
         */
        private TaskProtocol.GameSoftData software;

        public static SoftwareCacheHolder getInstance() {
            return instance;
        }

        public synchronized TaskProtocol.GameSoftData getSoftware() {
            return software;
        }

        public synchronized void setSoftware(TaskProtocol.GameSoftData software) {
            this.software = software;
        }
    }

    /** Opens an ad: its game's detail when it names one, else its URL. */
    public static void show(Context context, AdProtocol.AdInfo info) {
        // A package name takes priority over a URL; an ad with neither opens nothing.
        if (!TextUtils.isEmpty(info.getPkgName())) {
            Intent intent = new Intent(context, LoadingSplashADActivity.class);
            intent.putExtra("KEY_SPLASH_AD_TYPE", 1);
            intent.putExtra("KEY_APP_NAME", info.getAppName());
            intent.putExtra("KEY_PKG_NAME", info.getPkgName());
            context.startActivity(intent);
        } else if (!TextUtils.isEmpty(info.getUrl())) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl()));
                // NEW_TASK lets this start work from a non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
            }
        }
    }
}
