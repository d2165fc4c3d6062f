/*
 * Two static helpers for APK files. checkStatus compares an archive's version code with the
 * installed package of the same name. install opens the system installer on the file through this
 * app's FileProvider.
 */
package com.xxlib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.xxlib.utils.log.Logger;

import java.io.File;

/** Hands APKs to the package installer. */
public class ApkInstaller {
    /** How the APK at path stands against the installed app: 0 not installed, 1 that version, 2 another version. */
    public static int checkStatus(Context context, String path) {
        PackageInfo archive = context.getPackageManager().getPackageArchiveInfo(path, 0);
        if (archive == null) {
            return 0;
        }
        try {
            // getPackageInfo throws when the package isn't installed, which the catch reports as
            // 0.
            PackageInfo installed = context.getPackageManager().getPackageInfo(archive.packageName, 0);
            return installed.versionCode == archive.versionCode ? 1 : 2;
        } catch (Exception e) {
            return 0;
        }
    }

    public static void install(Context context, File file) {
        try {
            // The authority is the package name plus ".fileprovider"; getUriForFile throws for a
            // file outside the provider's paths, and the catch below only logs it.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK lets a non-Activity context start the installer, and the read grant lets
            // the installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.error("ApkInstaller", e);
        }
    }
}
