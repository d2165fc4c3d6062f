package com.alnoVo.cache;

import com.alnoVo.download.DownloadTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The live download tasks, keyed by their mark name (the checksum of the file URL). */
public class DownloadCache {
    private static final Map<String, DownloadTask> tasks = new ConcurrentHashMap<String, DownloadTask>();

    public static DownloadTask get(String key) {
        return key == null ? null : tasks.get(key);
    }

    public static void put(String key, DownloadTask task) {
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
        return tasks;
    }
}
