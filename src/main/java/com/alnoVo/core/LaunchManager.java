/*
 * One shared instance holds the My Games list, the launch in progress, and the results of the last
 * launch. launch blocks, so it must run off the main thread. It marks its item as runningTask for
 * the whole fetch so MultiLaunchAdapter can show progress, then clears it before posting the
 * outcome to the main thread. The posted outcome goes to whichever adapter is set when it runs,
 * while filePath and failPrefix stay until clearPending.
 */
package com.alnoVo.core;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alnoVo.Model.AppInfo;
import com.alnoVo.Model.LaunchItem;
import com.alnoVo.View.xxApplication;
import com.alnoVo.adapter.MultiLaunchAdapter;
import com.alnoVo.network.ServerCall;
import com.alnoVo.plugin.PluginManager;
import com.protocol.model.TaskProtocol;
import com.xxlib.utils.ApkInstaller;
import com.xxlib.utils.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Multi-launch: the games of My Games, and the launch of one of them, which fetches the game's
 * launch package from the server into the download folder (broadcasting com.alnoVo.download_change
 * with package, state, len and total as it goes) and ends in the adapter's LaunchCallback on the
 * main thread.
 */
public class LaunchManager {
    private static LaunchManager instance;

    /**
     * Tied to the main looper, so posted outcomes run on the UI thread whatever thread called
     * launch.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<LaunchItem> items = new ArrayList<LaunchItem>();
    /**
     * volatile because launch writes these fields on its calling thread while the UI thread reads
     * them.
     */
    private volatile MultiLaunchAdapter adapter;
    private volatile LaunchItem runningTask;
    private volatile String currentPackage;
    private volatile String filePath;
    private volatile String failPrefix = "";

    public static synchronized LaunchManager getInstance() {
        if (instance == null) {
            instance = new LaunchManager();
        }
        return instance;
    }

    /** Reloads the items from My Games; a launch in progress keeps its item. */
    public synchronized void reset() {
        items.clear();
        for (AppInfo game : new PluginManager(xxApplication.appContext).getGames()) {
            // The running item object itself is put back, so the adapter's == check still matches
            // it and its byte counts keep growing.
            LaunchItem running = runningTask;
            if (running != null && running.getInfo().getPackageName().equals(game.getPackageName())) {
                items.add(running);
            } else {
                items.add(new LaunchItem(game.getPackageName(), game.getAppName()));
            }
        }
    }

    public List<LaunchItem> getItems() {
        // Returns the list itself, which reset clears and refills.
        return items;
    }

    public boolean isRunning() {
        return runningTask != null;
    }

    public LaunchItem getRunningTask() {
        return runningTask;
    }

    public String getCurrentPackage() {
        return currentPackage;
    }

    /** The launch package of the last launch that got one. */
    public String getFilePath() {
        return filePath;
    }

    public String getFailPrefix() {
        return failPrefix;
    }

    public void setAdapter(MultiLaunchAdapter adapter) {
        this.adapter = adapter;
    }

    public void clearPending() {
        filePath = null;
        failPrefix = "";
    }

    public void clearCallbacks() {
        handler.removeCallbacksAndMessages(null);
    }

    /** The screen is gone: results of a running launch wait for the next adapter. */
    public void release() {
        adapter = null;
    }

    public void installFromPath(String path) {
        ApkInstaller.install(xxApplication.appContext, new File(path));
    }

    /** Runs on the caller's thread: fetches pkg's launch package, then reports on the main thread. */
    public void launch(Context context, String pkg, String ip) {
        LaunchItem item = findItem(pkg);
        if (item == null) {
            // An unknown package gets a throwaway item, titled with the package name, that is not
            // added to items.
            item = new LaunchItem(pkg, pkg);
        }
        // Counts are zeroed so a reused item's progress starts again from 0%.
        item.currentLength = 0;
        item.totalLength = 0;
        currentPackage = pkg;
        failPrefix = item.getInfo().getTitle() + ": ";
        runningTask = item;
        TaskProtocol.LaunchPackageReq.Builder req = TaskProtocol.LaunchPackageReq.newBuilder().setPackageName(pkg);
        if (ip != null) {
            req.setIp(ip);
        }
        TaskProtocol.LaunchPackageRes res = ServerCall.post("getLaunchPackage", req.build(), TaskProtocol.LaunchPackageRes.parser());
        String path = null;
        // A nonzero result or an empty URL skips the download and logs the result, leaving path
        // null.
        if (ServerCall.resultOf(res) == 0 && res.getUrl().length() > 0) {
            path = download(context, item, res.getUrl());
        } else {
            Logger.warn("LaunchManager", "no launch package for " + pkg + ": " + ServerCall.resultOf(res));
        }
        // A failed launch keeps the previous filePath.
        if (path != null) {
            filePath = path;
        }
        // Cleared before posting, so the rebind the posted task triggers no longer shows progress
        // for this item.
        runningTask = null;
        final String result = path;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter is read once so a concurrent release cannot switch it midway. With
                // no adapter, the outcome is dropped here, although filePath is already set.
                MultiLaunchAdapter current = adapter;
                if (current == null) {
                    return;
                }
                current.notifyDataSetChanged();
                if (result != null) {
                    current.getLaunchCallback().onLaunchPath(result);
                } else {
                    current.getLaunchCallback().onLaunchFailed();
                }
            }
        });
    }

    private synchronized LaunchItem findItem(String pkg) {
        for (LaunchItem item : items) {
            if (item.getInfo().getPackageName().equals(pkg)) {
                return item;
            }
        }
        return null;
    }

    /** Downloads url into the download folder; the file's path, or null when it failed. */
    private String download(Context context, LaunchItem item, String url) {
        String pkg = item.getInfo().getPackageName();
        // One file per package, overwritten by each launch of that package.
        File file = new File(xxApplication.downloadDir, "launch_" + pkg + ".apk");
        HttpURLConnection conn = null;
        try {
            file.getParentFile().mkdirs();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // getContentLength gives -1 when the length is unknown; the adapter then shows 0%.
            item.totalLength = conn.getContentLength();
            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                long lastBroadcast = 0;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    item.currentLength += n;
                    long now = System.currentTimeMillis();
                    // Sends at most one progress broadcast per 100 ms, so a loop reading thousands
                    // of 8 KB chunks a second still sends about ten.
                    if (now - lastBroadcast >= 100) {
                        lastBroadcast = now;
                        broadcast(context, item, 0, null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // Set to the bytes actually read, so the final broadcast reports a full total even
            // when the length was unknown.
            item.totalLength = item.currentLength;
            broadcast(context, item, 2, null);
            return file.getAbsolutePath();
        } catch (Exception e) {
            Logger.error("LaunchManager", e);
            // The partial file is removed so no broken package is left behind. String.valueOf
            // turns a null exception message into "null".
            file.delete();
            broadcast(context, item, 3, String.valueOf(e.getMessage()));
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void broadcast(Context context, LaunchItem item, int state, String message) {
        Intent intent = new Intent("com.alnoVo.download_change");
        // setPackage restricts delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("package", item.getInfo().getPackageName());
        intent.putExtra("state", state);
        // The "len" extra carries totalLength and the "total" extra carries currentLength, so
        // receivers must read them in that order.
        intent.putExtra("len", item.totalLength);
        intent.putExtra("total", item.currentLength);
        if (message != null) {
            intent.putExtra("message", message);
        }
        context.sendBroadcast(intent);
    }
}
