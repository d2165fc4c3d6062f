/*
 * A single shared instance whose init starts the splash ad refresh on a new thread, because
 * AdManager.refresh makes blocking network calls.
 */
package com.alnoVo.core;

import com.alnoVo.ad.AdManager;

/** Start-up configuration: fetches, in the background, the splash ad for the next start. */
public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();

    public static ConfigManager getInstance() {
        return instance;
    }

    public void init() {
        // A new thread is started on every call, so calling init twice runs two refreshes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdManager.refresh();
            }
        }).start();
    }
}
