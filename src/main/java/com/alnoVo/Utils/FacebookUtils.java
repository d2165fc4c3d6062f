/*
 * Checks whether the Facebook app's package is installed, using the application-wide context.
 */
package com.alnoVo.Utils;

import com.alnoVo.View.xxApplication;
import com.xxlib.utils.PackageUtils;

public class FacebookUtils {
    public static boolean isInstalled() {
        return PackageUtils.isInstalled(xxApplication.appContext, "com.facebook.katana");
    }
}
