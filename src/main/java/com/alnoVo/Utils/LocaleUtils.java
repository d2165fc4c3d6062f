/*
 * Turns a stored language name such as pt_BR into a Locale, applies it to the app's resources, and
 * builds the language query for the vendor's web pages. applyLocale and getCommonParams both read
 * the app_language preference, where an empty value means the device's own locale.
 */
package com.alnoVo.Utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.xxlib.utils.prefs.PrefsStore;

import java.util.Locale;

public class LocaleUtils {
    /** "pt_BR" gives pt-BR, "en" gives en, an empty name the device's locale. */
    public static Locale getLocale(String name) {
        if (TextUtils.isEmpty(name)) {
            return Locale.getDefault();
        }
        String[] parts = name.split("_");
        // Anything after a second underscore is ignored, e.g. zh_CN_x gives zh-CN.
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }

    public static void setLocale(String name, Resources resources) {
        Configuration config = resources.getConfiguration();
        config.setLocale(getLocale(name));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /** Applies the language stored by the language setting, if one was chosen. */
    public static void applyLocale(Resources resources) {
        String name = PrefsStore.getString("app_language", "");
        if (!TextUtils.isEmpty(name)) {
            setLocale(name, resources);
        }
    }

    /** The query the vendor's web pages read: the app's language. */
    public static String getCommonParams() {
        String name = PrefsStore.getString("app_language", "");
        return "lang=" + (TextUtils.isEmpty(name) ? Locale.getDefault().toString() : name);
    }
}
