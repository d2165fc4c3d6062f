package com.alnoVo.DanMuKu.View.Notification;

import android.view.View;
import android.view.ViewGroup;

/** A tab of the notification centre. */
public interface NotificationPage {
    /** The tab's view, made once. */
    View createView(ViewGroup container);

    /** The tab became the current one. */
    void onShow();

    /** The login changed: load again. */
    void onReload();
}
