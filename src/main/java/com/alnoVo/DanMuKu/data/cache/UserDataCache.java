/*
 * Keeps one lazily made instance for per-user data; clear resets the unread flag of every
 * notification type in UnreadFlags.
 */
package com.alnoVo.DanMuKu.data.cache;

import com.alnoVo.DanMuKu.Tool.UnreadFlags;

/** Data of the logged-in user that the floating pages keep while the window runs; dropped at logout. */
public class UserDataCache {
    private static UserDataCache instance;

    /**
     * Synchronized, so concurrent first calls get the same instance.
     */
    public static synchronized UserDataCache getInstance() {
        if (instance == null) {
            instance = new UserDataCache();
        }
        return instance;
    }

    /** The account's unread flags go; the next account's come from the server. */
    public synchronized void clear() {
        for (int type : UnreadFlags.NOTIFICATION_TYPES) {
            UnreadFlags.clearUnread(type);
        }
    }
}
