/*
 * Hosts the floating layer as a started service that does not allow binding. onCreate publishes
 * the static instance and initialises DanMuKuManager; each start command records the game from the
 * intent and shows the entry once; onDestroy releases the windows before clearing the instance. It
 * also keeps one upload task per video path, relays their progress, states and login failures to a
 * single listener, and runs in the foreground while the screen is captured.
 */
package com.alnoVo.DanMuKu.Main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.content.res.Configuration;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import com.alnoVo.DanMuKu.Aidl.UserVideo;
import com.alnoVo.DanMuKu.View.ScreenRecorde.ScreenRecordManageView;
import com.xmodgamesmax.R;
import com.alnoVo.DanMuKu.View.Notification.NotificationLoader;
import com.alnoVo.DanMuKu.plugin.XXPluginManager;
import com.xxlib.utils.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The floating window over a game. Started with the game's package (extra "KEY_PKG_NAME") and
 * name (extra "KEY_APP_NAME"), which the pages read here; it shows the entry icon over the game.
 */
public class DanMuKuService extends Service {
    public static final String EXTRA_PACKAGE = "KEY_PKG_NAME";
    public static final String EXTRA_NAME = "KEY_APP_NAME";

    /**
     * Set in onCreate and cleared in onDestroy; DanMuKuManager and DanMuKuSession read it, so it
     * is null whenever the service is not running.
     */
    public static DanMuKuService instance;
    public static String gamePackage;
    public static String gameName;
    /** What the pages learnt of the running game's forum. */
    public static final DanMuKuSession session = new DanMuKuSession();
    public static final XXPluginManager pluginManager = new XXPluginManager();

    /**
     * Non-null once the entry is shown, so repeated start commands do not add another icon.
     */
    public View floatView;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DanMuKuManager.init(this);
        NotificationLoader.checkUnread();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Compared before gamePackage is overwritten, and TextUtils.equals treats two nulls as
        // equal. Example: a start for another game clears the forum, while a second start for the
        // same game keeps it.
        if (!TextUtils.equals(gamePackage, intent.getStringExtra(EXTRA_PACKAGE))) {
            session.currentForum = null;
        }
        gamePackage = intent.getStringExtra(EXTRA_PACKAGE);
        gameName = intent.getStringExtra(EXTRA_NAME);
        Logger.info("DanMuKuService", "over " + gamePackage + " (" + gameName + ")");
        pluginManager.load(this, gamePackage);
        if (floatView == null) {
            initFloatView(null);
        }
        // START_NOT_STICKY: the system does not restart a killed service with a null intent.
        return START_NOT_STICKY;
    }

    /** Shows the entry icon (the callers pass null). */
    public void initFloatView(View view) {
        FloatBaseView entry = new FloatEntryView(this);
        // The new entry becomes floatView; showEntry removes any earlier entry window first.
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
        // The manager releases first, closing pages and any running recording while instance is
        // still set.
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

    /**
     * Volatile, so a listener set on one thread is seen by the thread that reports; each report
     * copies it to a local, so a change to null between the check and the call does no harm.
     */
    private volatile ScreenRecordManageView.UploadListener uploadListener;
    /**
     * Keyed by the video's path; a start for a path that already has a task reuses that task.
     */
    private final Map<String, VideoUpload> uploads = new ConcurrentHashMap<String, VideoUpload>();

    /** The video manager, told of the uploads' progress and states (null: nobody). */
    public void setUploadListener(ScreenRecordManageView.UploadListener listener) {
        uploadListener = listener;
    }

    /** Starts the video's upload and forum post, or resumes it when paused. */
    public void startUpload(UserVideo video) {
        VideoUpload upload = uploads.get(video.getPath());
        if (upload == null) {
            upload = new VideoUpload(this, video);
            uploads.put(video.getPath(), upload);
        }
        upload.start();
    }

    public void pauseTask(UserVideo video, int state) {
        VideoUpload upload = uploads.get(video.getPath());
        if (upload != null) {
            upload.pause();
        }
    }

    public void cancelTask(UserVideo video, int state) {
        // Removed from the map first, so a later startUpload for this path builds a fresh task.
        VideoUpload upload = uploads.remove(video.getPath());
        if (upload != null) {
            upload.cancel();
        }
    }

    void finishUpload(VideoUpload upload) {
        // The two-argument remove drops the entry only while it still maps to this task, so a task
        // ending after a cancel and restart leaves the new task in place.
        uploads.remove(upload.video.getPath(), upload);
    }

    void reportProgress(String path, double progress) {
        ScreenRecordManageView.UploadListener listener = uploadListener;
        if (listener != null) {
            listener.onProcessUpdate(path, progress);
        }
    }

    void reportState(String path, int state, String url) {
        ScreenRecordManageView.UploadListener listener = uploadListener;
        if (listener != null) {
            listener.onShareStateChanged(path, state, url);
        }
    }

    void reportLoginInvalid(String path) {
        ScreenRecordManageView.UploadListener listener = uploadListener;
        if (listener != null) {
            listener.onLoginInvalid(path);
        }
    }

    /** Screen capture (API 29+) runs in a foreground service of type mediaProjection, once the user consented. */
    @SuppressWarnings("deprecation")
    public void startRecordForeground() {
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating it again with the same id keeps the
        // existing channel.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("record", getString(R.string.float_recording), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "record");
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.drawable.icon_logo)
                .setContentTitle(getString(R.string.float_recording)).build();
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 the foreground type must include media projection for capture;
            // stopForeground(true) in DanMuKuManager later removes this notification.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(1, notification);
        }
    }
}
