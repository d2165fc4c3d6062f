package com.alnoVo.Utils;

import android.content.Context;

import java.util.Locale;

import com.tendcloud.tenddata.TCAgent;

/** The app's user actions, reported to the analytics agent. */
public class ActionLogger {
    private static void log(Context context, String event, String label) {
        TCAgent.onEvent(context, event, label, null);
    }

    public static void logPushClick(Context context, String id) {
        log(context, "push_click", id);
    }

    public static void logSkip(Context context, int adId) {
        log(context, "ad_skip", String.valueOf(adId));
    }

    public static void logAdShow(Context context, int adId) {
        log(context, "ad_show", String.valueOf(adId));
    }

    public static void logAdClick(Context context, int adId) {
        log(context, "ad_click", String.valueOf(adId));
    }

    public static void logLanguageUpload(Context context, Locale locale) {
        log(context, "language", String.valueOf(locale));
    }

    public static void logGooglePlay(Context context, String installed) {
        log(context, "google_play", installed);
    }

    public static void logFacebook(Context context, String installed) {
        log(context, "facebook", installed);
    }

    public static void logRoot(Context context, String rooted) {
        log(context, "root", rooted);
    }

    public static void logIntroClick(Context context) {
        log(context, "intro_click", "");
    }

    public static void logUpdateClick(Context context) {
        log(context, "update_click", "");
    }

    public static void logLanguageChange(Context context, Locale locale) {
        log(context, "language_change", String.valueOf(locale));
    }
}
