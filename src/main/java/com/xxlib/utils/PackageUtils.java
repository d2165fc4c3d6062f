/*
 * Checks whether a package is installed, and whether a server version name is newer than the local
 * one, using VersionUtils for the comparison.
 */
package com.xxlib.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {
    public static boolean isInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when the server's version is newer than the installed one. */
    public static boolean hasNewVersion(Context context, String packageName, String localVersion, String serverVersion) {
        // A null or empty server version, or a package that isn't installed, gives false without
        // comparing.
        if (serverVersion == null || serverVersion.length() == 0 || !isInstalled(context, packageName)) {
            return false;
        }
        // For example, local "1.2.9" against server "1.10" compares 9 < 10, giving -1 and so true.
        return VersionUtils.compare(localVersion, serverVersion) < 0;
    }
}
