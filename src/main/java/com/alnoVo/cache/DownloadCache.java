/*
 * Holds DownloadTask objects in one static concurrent map that any thread can use. restore
 * rebuilds stopped tasks from DownloadDao's records at start-up. start and setInstalled find a
 * task by recomputing its key: the checksum of the game's file URL, as a decimal string.
 */
package com.alnoVo.cache;

import android.content.Context;

import com.alnoVo.Model.DownloadItem;
import com.alnoVo.db.DownloadDao;
import com.alnoVo.download.DownloadTask;
import com.xxlib.utils.common.FileNameUtils;
import com.xxlib.utils.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The live download tasks, keyed by their mark name (the checksum of the file URL). */
public class DownloadCache {
    private static final Map<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();

    public static DownloadTask get(String key) {
        // A null key returns null without touching the map, since ConcurrentHashMap rejects null
        // keys.
        return key == null ? null : tasks.get(key);
    }

    public static void put(String key, DownloadTask task) {
        // ConcurrentHashMap throws on a null key or task, so both must be set.
        tasks.put(key, task);
    }

    /** Starts or resumes the task (a finished one goes on to install). */
    public static void start(String key) {
        DownloadTask task = get(key);
        if (task != null) {
            task.proceed();
        }
    }

    public static void removeTask(String key) {
        tasks.remove(key);
    }

    public static Map<String, DownloadTask> getTasks() {
        // Returns the live map, not a copy; changes through it affect every caller.
        return tasks;
    }

    /** At start: a stopped task for each download DownloadDao recorded, so it can be resumed. */
    public static void restore(Context context) {
        for (DownloadItem item : new DownloadDao(context).getAll()) {
            try {
                String key = String.valueOf(FileNameUtils.checksum(item.getSoftData().getGame().getBase().getFile().getUrl()));
                // Keeps any task already in the map, so calling restore again does not replace a
                // running task.
                if (!tasks.containsKey(key)) {
                    tasks.put(key, new DownloadTask(context, item.getSoftData().getGame()));
                }
            } catch (Exception e) {
                // A bad record is logged and skipped, and the remaining records are still
                // restored.
                Logger.error("DownloadCache", e);
            }
        }
    }

    /** A finished download of the package counts as installed while the package is. */
    public static void setInstalled(Context context, String pkg, boolean installed) {
        for (DownloadItem item : new DownloadDao(context).getAll()) {
            // pkg must be non-null. The key is built the same way restore builds it, so the lookup
            // finds the task restore or put stored.
            if (pkg.equals(item.getSoftData().getPackageName())) {
                try {
                    DownloadTask task = get(String.valueOf(FileNameUtils.checksum(item.getSoftData().getGame().getBase().getFile().getUrl())));
                    if (task != null) {
                        task.setInstalled(installed);
                    }
                } catch (Exception e) {
                    Logger.error("DownloadCache", e);
                }
            }
        }
    }
}
