/*
 * Thin static wrappers over android.util.Log, one per level. Both d and debug write at debug
 * level, and log writes at verbose. The error form that takes a Throwable uses its string form as
 * the message and passes the throwable on for the stack trace.
 */
package com.xxlib.utils.log;

import android.util.Log;

public class Logger {
    public static boolean enabled = false;

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, Throwable e) {
        Log.e(tag, String.valueOf(e), e);
    }
}
