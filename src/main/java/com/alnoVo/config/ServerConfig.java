/*
 * Caches the server base URL in memory. On first use it reads the stored setting, falling back to
 * PrefsStore's default; applyServerUrl replaces both the cached copy and the stored copy.
 */
package com.alnoVo.config;

import com.xxlib.utils.prefs.PrefsStore;

/** The server's base URL: a setting, by default the server replacement on this machine. */
public class ServerConfig {
    private static String serverUrl;

    public static synchronized String getServerUrl() {
        // Read once, then reused until applyServerUrl replaces it.
        if (serverUrl == null) {
            serverUrl = PrefsStore.getString("BASE_USER_URL_BY_SERVER", PrefsStore.DEFAULT_BASE_URL);
        }
        return serverUrl;
    }

    public static synchronized void applyServerUrl(String url) {
        serverUrl = url.endsWith("/") ? url : url + "/";
        PrefsStore.putString("BASE_USER_URL_BY_SERVER", serverUrl);
    }
}
