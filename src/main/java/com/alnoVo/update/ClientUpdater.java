/*
 * A process-wide singleton downloads the APK of the version given to setUpdate on a new thread. If
 * the file's size matches, it posts an install request to the main thread. setUpdate must come
 * first: startUpdate does nothing while url is null or a download is running. One volatile state
 * field is read by getState and copied into every broadcast. Progress goes out each time the whole
 * percentage changes, and the final state once at the end.
 */
package com.alnoVo.update;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.xxlib.utils.ApkInstaller;
import com.xxlib.utils.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the client version the server offers and hands the APK to the package installer. Each
 * step is broadcast as com.xmodgamesmax.client_update {state, progress, total}: 2 while downloading,
 * 1 when the download failed, 3 when the file came out wrong, 4 when it was handed to the installer.
 */
public class ClientUpdater {
    public static final String ACTION_CLIENT_UPDATE = "com.xmodgamesmax.client_update";
    public static final int STATE_IDLE = 0;
    public static final int STATE_FAILED = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_FILE_ERROR = 3;
    public static final int STATE_FINISHED = 4;

    private static ClientUpdater instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The field is volatile because the download thread writes it while other threads read it
     * through getState.
     */
    private volatile int state = STATE_IDLE;
    private String version;
    private String url;
    private int size;

    private ClientUpdater(Context context) {
        // Only the application context is kept, so the singleton holds on to no Activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized ClientUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new ClientUpdater(context);
        }
        return instance;
    }

    public int getState() {
        return state;
    }

    /** The version the server offers: its APK's URL and size in bytes. */
    public synchronized void setUpdate(String version, String url, int size) {
        this.version = version;
        this.url = url;
        this.size = size;
    }

    /** Downloads the offered version, unless it is already being downloaded. */
    public synchronized void startUpdate() {
        // Only a running download blocks a new start; after state 1, 3 or 4 a new call downloads
        // again.
        if (state == STATE_DOWNLOADING || url == null) {
            return;
        }
        state = STATE_DOWNLOADING;
        // The first broadcast carries state 2 with progress 0 of the offered size.
        broadcast(0, size);
        // The offer is copied into locals, so a setUpdate call during a download doesn't change
        // the running one.
        final String fileUrl = url;
        // The file is named after the version, e.g. version "2.1" gives update/client_2.1.apk
        // under the app's external files folder.
        final File file = new File(context.getExternalFilesDir(null), "update/client_" + version + ".apk");
        final int expected = size;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(fileUrl, file, expected);
            }
        }).start();
    }

    private void download(String fileUrl, final File file, int expected) {
        HttpURLConnection conn = null;
        int done = 0;
        try {
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(fileUrl).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // Uses the Content-Length when the server sends one, else the offered size, and 0 when
            // neither is known.
            int total = conn.getContentLength() > 0 ? conn.getContentLength() : expected;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[16384];
                int n;
                int lastPercent = -1;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    // Long arithmetic keeps done*100 from overflowing int on large files. For
                    // example, 8,192,000 of 16,384,000 bytes gives 50. With total 0 the percent
                    // stays 0, so only the first chunk is broadcast.
                    int percent = total > 0 ? (int) (done * 100L / total) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        broadcast(done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (IOException e) {
            Logger.warn("ClientUpdater", "download failed: " + e);
            // The partial file is removed and state 1 goes out with the bytes received so far.
            file.delete();
            finish(STATE_FAILED, done, expected);
            return;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The size is checked only when the offered size is known, e.g. 16,000,000 bytes written
        // against 16,384,000 expected gives state 3.
        if (expected > 0 && file.length() != expected) {
            Logger.warn("ClientUpdater", "size " + file.length() + ", expected " + expected);
            file.delete();
            finish(STATE_FILE_ERROR, done, expected);
            return;
        }
        // Passing done as the total makes receivers see 100% with state 4.
        finish(STATE_FINISHED, done, done);
        // The installer is started on the main thread, after the state 4 broadcast.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ApkInstaller.install(context, file);
            }
        });
    }

    private void finish(int newState, int progress, int total) {
        state = newState;
        broadcast(progress, total);
    }

    private void broadcast(int progress, int total) {
        Intent intent = new Intent(ACTION_CLIENT_UPDATE);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("state", state);
        intent.putExtra("progress", progress);
        intent.putExtra("total", total);
        context.sendBroadcast(intent);
    }

}
