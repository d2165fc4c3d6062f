/*
 * init fills a map from package name to AppInfo with the installed apps. It leaves out system
 * apps, this app itself, and any package without application info. The getters return copies taken
 * under the same lock, so callers can keep them while init runs again.
 */
package com.alnoVo.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alnoVo.Model.AppInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Scans the apps the user installed (system apps left out) into a list and a package map. */
public class AppScanner {
    private final Context context;
    /**
     * LinkedHashMap keeps the order that getInstalledPackages returned.
     */
    private final Map<String, AppInfo> packageMap = new LinkedHashMap<String, AppInfo>();

    public AppScanner(Context context) {
        this.context = context;
    }

    public synchronized void init() {
        packageMap.clear();
        PackageManager pm = context.getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            ApplicationInfo app = info.applicationInfo;
            if (app == null || (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || info.packageName.equals(context.getPackageName())) {
                continue;
            }
            // The label and icon are loaded for every app here, one package-manager call each,
            // which is most of init's cost.
            packageMap.put(info.packageName, new AppInfo(info.packageName, String.valueOf(app.loadLabel(pm)),
                    info.versionCode, info.versionName, app.loadIcon(pm)));
        }
    }

    public synchronized List<AppInfo> getAppList() {
        return new ArrayList<AppInfo>(packageMap.values());
    }

    public AppScanner getResult() {
        // Returns this scanner itself, not a copy.
        return this;
    }

    public synchronized Map<String, AppInfo> getPackageMap() {
        return new LinkedHashMap<String, AppInfo>(packageMap);
    }
}
