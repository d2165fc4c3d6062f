/*
 * Stores one boolean per notification kind in PrefsStore under float_unread_ plus the kind;
 * hasNotificationRemind is true when any of the three kinds is set.
 */
package com.alnoVo.DanMuKu.Tool;

import com.xxlib.utils.prefs.PrefsStore;

/** The "has unread" flags of the notification kinds: 4 comments, 1 likes, 26 notices. */
public class UnreadFlags {
    public static final int[] NOTIFICATION_TYPES = {4, 1, 26};

    public static boolean hasUnread(int type) {
        // A kind never marked reads as false.
        return PrefsStore.getBoolean("float_unread_" + type, false);
    }

    public static boolean hasNotificationRemind() {
        // Only these three kinds are checked; other kinds can be marked but never raise the
        // remind.
        for (int type : NOTIFICATION_TYPES) {
            if (hasUnread(type)) {
                return true;
            }
        }
        return false;
    }

    public static void markUnread(int type) {
        PrefsStore.putBoolean("float_unread_" + type, true);
    }

    public static void clearUnread(int type) {
        PrefsStore.putBoolean("float_unread_" + type, false);
    }
}
