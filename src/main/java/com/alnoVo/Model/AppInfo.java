/*
 * Holds one installed app's package name, label, numeric version code, version string and icon,
 * all set once in the constructor with no null checks; the icon is the Drawable given, not a copy.
 */
package com.alnoVo.Model;

import android.graphics.drawable.Drawable;

public class AppInfo {
    private final String packageName;
    private final String appName;
    private final int versionCode;
    private final String version;
    private final Drawable icon;

    public AppInfo(String packageName, String appName, int versionCode, String version, Drawable icon) {
        this.packageName = packageName;
        this.appName = appName;
        this.versionCode = versionCode;
        this.version = version;
        this.icon = icon;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersion() {
        return version;
    }

    public Drawable getIcon() {
        return icon;
    }
}
