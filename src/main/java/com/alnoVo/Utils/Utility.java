/*
 * Creates a directory together with any missing parents; returns true when it already was a
 * directory or mkdirs succeeded.
 */
package com.alnoVo.Utils;

import java.io.File;

public class Utility {
    public static boolean doMkdir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
