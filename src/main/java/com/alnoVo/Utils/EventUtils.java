/*
 * Reports a sent feedback and a deleted download as named TCAgent events; a deletion is labelled
 * with the item's name.
 */
package com.alnoVo.Utils;

import android.content.Context;

import com.tendcloud.tenddata.TCAgent;

public class EventUtils {
    public static void onFeedbackSend(Context context) {
        TCAgent.onEvent(context, "feedback_send", "", null);
    }

    public static void onDownloadDelete(Context context, String name) {
        TCAgent.onEvent(context, "download_delete", name, null);
    }
}
