/*
 * Reports root when any path in a fixed list of su locations exists; it only checks that the file
 * is present and never runs it.
 */
package com.xxlib.utils.common;

import java.io.File;

public class RootUtils {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    public static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
