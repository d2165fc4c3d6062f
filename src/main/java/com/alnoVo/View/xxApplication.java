package com.alnoVo.View;

import android.app.Application;
import android.util.DisplayMetrics;

import com.alnoVo.cache.DownloadCache;
import com.alnoVo.core.AppScanner;
import com.xxlib.utils.prefs.PrefsStore;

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
        downloadDir = getFilesDir().getAbsolutePath() + "/download/";
        new java.io.File(downloadDir).mkdirs();
        appScanner = new AppScanner(this);
        DownloadCache.restore(this);
    }

    public AppScanner getAppManager() {
        return appScanner;
    }
}
