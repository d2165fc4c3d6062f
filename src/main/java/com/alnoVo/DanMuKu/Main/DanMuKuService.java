package com.alnoVo.DanMuKu.Main;

import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.view.View;

import com.alnoVo.DanMuKu.plugin.XXPluginManager;
import com.xxlib.utils.log.Logger;

/**
 * The floating window over a game. Started with the game's package (extra "KEY_PKG_NAME") and
 * name (extra "KEY_APP_NAME"), which the pages read here; it shows the entry icon over the game.
 */
public class DanMuKuService extends Service {
    public static final String EXTRA_PACKAGE = "KEY_PKG_NAME";
    public static final String EXTRA_NAME = "KEY_APP_NAME";

    public static DanMuKuService instance;
    public static String gamePackage;
    public static String gameName;
    /** What the pages learnt of the running game's forum. */
    public static final DanMuKuSession session = new DanMuKuSession();
    public static final XXPluginManager pluginManager = new XXPluginManager();

    public View floatView;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DanMuKuManager.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_PACKAGE)) {
            gamePackage = intent.getStringExtra(EXTRA_PACKAGE);
            gameName = intent.getStringExtra(EXTRA_NAME);
            Logger.info("DanMuKuService", "over " + gamePackage + " (" + gameName + ")");
            pluginManager.load(this, gamePackage);
        }
        if (floatView == null) {
            initFloatView(null);
        }
        return START_NOT_STICKY;
    }

    /** Shows the entry icon: the given view, or the default entry when null. */
    public void initFloatView(View view) {
        FloatBaseView entry = view instanceof FloatBaseView ? (FloatBaseView) view : new FloatEntryView(this);
        floatView = entry;
        DanMuKuManager.showEntry(entry);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DanMuKuManager.onScreenChanged();
    }

    @Override
    public void onDestroy() {
        DanMuKuManager.release();
        pluginManager.release();
        floatView = null;
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
