/*
 * Fixes the inherited loader to category 1, so every request and message comes from
 * NotificationLoader.
 */
package com.alnoVo.DanMuKu.View.Notification;

import android.os.Handler;

/** The likes on the user's posts (category 1); see NotificationLoader. */
public class LikeLoader extends NotificationLoader {

    public LikeLoader(Handler handler) {
        super(handler, 1);
    }
}
