/*
 * Sends each numbered statistics event as a stat event whose label is the number, e.g. id 12 gives
 * label 12.
 */
package com.alnoVo.Utils;

import android.content.Context;

import com.tendcloud.tenddata.TCAgent;

/** Numbered statistics events, reported to the analytics agent. */
public class StatLogger {
    public static void logEvent(Context context, int eventId) {
        TCAgent.onEvent(context, "stat", String.valueOf(eventId), null);
    }
}
