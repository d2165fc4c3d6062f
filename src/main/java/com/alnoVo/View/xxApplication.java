/*
 * Application start-up: publishes the application object, screen metrics and a download directory
 * in static fields, and sets up PrefsStore, the installed-app scanner and the restored download
 * cache. It then listens for package installs and removals. On each such broadcast the receiver
 * rescans the apps, marks the package in the download cache and rebroadcasts the change inside
 * this app.
 */
package com.alnoVo.View;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.DisplayMetrics;

import com.alnoVo.cache.DownloadCache;
import com.alnoVo.core.AppScanner;
import com.xxlib.utils.prefs.PrefsStore;

import java.io.File;

public class xxApplication extends Application {
    public static xxApplication appContext;
    public static AppScanner appScanner;
    public static float density;
    public static float screenWidth;
    public static float screenHeight;
    public static String downloadDir;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        PrefsStore.init(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // The directory lies in internal storage under files/download/; the trailing slash lets
        // callers append a file name directly.
        downloadDir = getFilesDir().getAbsolutePath() + "/download/";
        new File(downloadDir).mkdirs();
        appScanner = new AppScanner(this);
        DownloadCache.restore(this);
        IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        packages.addDataScheme("package");
        registerReceiver(new PackageReceiver(), packages);
    }

    public AppScanner getAppManager() {
        return appScanner;
    }

    /** Rescans the installed apps, then tells the screens which package came or went and redraws an open download list. */
    class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The package name is the part of the intent data after package:.
            String pkg = intent.getData().getSchemeSpecificPart();
            boolean added = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
            appScanner.init();
            DownloadCache.setInstalled(context, pkg, added);
            String name = added ? "installrecerver" : "uninstallReceriver";
            Intent change = new Intent("com.alnoVo.download_change");
            // setPackage keeps the change broadcast inside this app.
            change.setPackage(getPackageName());
            change.putExtra("name", name);
            // The name also serves as a boolean extra's key, so receivers can test either the name
            // or the flag.
            change.putExtra(name, true);
            change.putExtra("package", pkg);
            sendBroadcast(change);
            if (DownloadManagerActivity.adapter != null) {
                DownloadManagerActivity.adapter.notifyDataSetChanged();
            }
        }
    }
}
