/*
 * Each task owns one file named after a checksum of the file URL, and proceed() starts a worker
 * thread that streams the URL into that file. Runs are numbered by generation, and a run stops
 * reading once paused or replaced, so only the newest run publishes its end. fileLock keeps a
 * restarted run off the file until the previous run returns. State and byte counts are public
 * fields shared by the worker and callers.
 */
package com.alnoVo.download;

import android.content.Context;
import android.content.Intent;

import com.alnoVo.View.xxApplication;
import com.alnoVo.db.PluginDao;
import com.alnoVo.global.ConfirmedPluginRegistry;
import com.protocol.model.TaskProtocol;
import com.xxlib.utils.ApkInstaller;
import com.xxlib.utils.common.FileNameUtils;
import com.xxlib.utils.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a game's APK or a plugin's archive from its file URL into the download folder,
 * resuming where a paused download stopped. Every change is broadcast as
 * com.alnoVo.download_change with name (the mark name), state, len (total bytes) and total (bytes
 * so far). States: 0 downloading, 1 installed, 2 finished, 3 stopped (with message on failure).
 * A plugin is installed (recorded) as soon as its archive is complete.
 */
public class DownloadTask {
    public static final String ACTION = "com.alnoVo.download_change";

    public int state = 3;
    public int currentLength;
    public int totalLength;
    public File file;

    private final Context context;
    private final TaskProtocol.Software software;
    private final String name;
    private final boolean isPlugin;
    private volatile boolean running;
    private volatile int generation;
    private final Object fileLock = new Object();

    public DownloadTask(Context context, TaskProtocol.Software software) {
        this.context = context.getApplicationContext();
        this.software = software;
        // A Software carrying a uid is treated as a plugin and saved as .zip; anything else is
        // saved as a game APK.
        isPlugin = software.hasUid();
        String mark = "";
        try {
            mark = String.valueOf(FileNameUtils.checksum(software.getBase().getFile().getUrl()));
        } catch (IOException e) {
            Logger.error("DownloadTask", e);
        }
        name = mark;
        file = new File(xxApplication.downloadDir + mark + (isPlugin ? ".zip" : ".apk"));
        if (file.exists()) {
            currentLength = (int) file.length();
        }
    }

    /** Starts or resumes the download; a finished game goes on to install. */
    public synchronized void proceed() {
        if (state == 2) {
            install();
        } else if (state != 1 && !running) {
            running = true;
            // Taking the new generation before the thread starts makes any older run that is still
            // draining stale at once.
            final int run = ++generation;
            setState(0, null);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Waits for an older run of this task to leave the file before reading
                    // currentLength or writing.
                    synchronized (fileLock) {
                        download(run);
                    }
                }
            }).start();
        }
    }

    /**
     * A finished game counts as installed (1) while its package is, and as finished (2) again once
     * removed, quietly: a state-2 broadcast means a download just finished.
     */
    public synchronized void setInstalled(boolean installed) {
        if (installed && state == 2) {
            setState(1, null);
        } else if (!installed && state == 1) {
            state = 2;
        }
    }

    /** Stops a running download; what it has so far stays for resuming. */
    public synchronized void pause() {
        running = false;
    }

    private boolean isCurrent(int run) {
        return running && run == generation;
    }

    /** Ends a run: only the latest run, if nothing restarted it, reports its end. */
    private synchronized void endRun(int run, int state, String message) {
        // A run that pause() and proceed() have replaced returns quietly here, leaving the newer
        // run's state and running flag untouched.
        if (run == generation) {
            running = false;
            setState(state, message);
        }
    }

    private void download(int run) {
        HttpURLConnection conn = null;
        FileOutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            // If the partial file was deleted, the offset set in the constructor no longer holds,
            // so the download restarts from zero.
            if (!file.exists()) {
                currentLength = 0;
            }
            conn = (HttpURLConnection) new URL(software.getBase().getFile().getUrl()).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (currentLength > 0) {
                conn.setRequestProperty("Range", "bytes=" + currentLength + "-");
            }
            int code = conn.getResponseCode();
            // A 416 answer to a range request means nothing lies past currentLength, so the file
            // already holds everything. For example, a 2000-byte file resumed at 2000 is finished
            // with a total of 2000.
            if (code == 416 && currentLength > 0) {
                totalLength = currentLength;
                finished(run);
                return;
            }
            if (code != 200 && code != 206) {
                throw new IOException("HTTP " + code);
            }
            // A 200 despite the Range header means the server sent the whole file, so counting
            // restarts and the file is overwritten instead of appended to.
            if (code == 200) {
                currentLength = 0;
            }
            // For a 206 that resumes at 500 bytes with a content length of 1500, the total is
            // 2000.
            totalLength = currentLength + conn.getContentLength();
            out = new FileOutputStream(file, code == 206);
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            long lastBroadcast = 0;
            int n;
            // The current-run check comes first, so a paused or replaced run stops before reading
            // another chunk.
            while (isCurrent(run) && (n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                currentLength += n;
                long now = System.currentTimeMillis();
                // Progress is broadcast at most once per 100 ms. Because lastBroadcast starts at
                // 0, the first chunk reports at once.
                if (now - lastBroadcast >= 100) {
                    lastBroadcast = now;
                    broadcast(null);
                }
            }
            in.close();
            // Reaching here while stale means a pause or restart cut the stream short, so the run
            // ends as stopped with no message.
            if (!isCurrent(run)) {
                endRun(run, 3, null);
                return;
            }
            out.close();
            out = null;
            finished(run);
        } catch (Exception e) {
            Logger.error("DownloadTask", e);
            endRun(run, 3, String.valueOf(e.getMessage()));
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void finished(int run) {
        endRun(run, 2, null);
        if (isPlugin) {
            // After the state-2 broadcast from endRun, a plugin gets a second broadcast as state 1
            // once it is recorded and its pending update is cleared.
            new PluginDao(context).add(software, file.getAbsolutePath());
            ConfirmedPluginRegistry.pluginUpdates.remove(Integer.valueOf(software.getUid()));
            setState(1, null);
        }
    }

    /** Opens the package installer on the APK, or marks the game installed when that version already is. */
    private void install() {
        if (ApkInstaller.checkStatus(context, file.getAbsolutePath()) == 1) {
            setState(1, null);
            return;
        }
        ApkInstaller.install(context, file);
    }

    private void setState(int state, String message) {
        this.state = state;
        broadcast(message);
    }

    private void broadcast(String message) {
        Intent intent = new Intent(ACTION);
        intent.setPackage(context.getPackageName());
        intent.putExtra("name", name);
        intent.putExtra("state", state);
        intent.putExtra("len", totalLength);
        intent.putExtra("total", currentLength);
        if (message != null) {
            intent.putExtra("message", message);
        }
        context.sendBroadcast(intent);
    }
}
