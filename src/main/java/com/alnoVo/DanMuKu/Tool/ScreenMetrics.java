/*
 * Sizes a floating page's view to the screen and keeps that size in the static fields for others
 * to read.
 */
package com.alnoVo.DanMuKu.Tool;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/** The size of a floating page: the screen's short side wide, the screen's height high. */
public class ScreenMetrics {
    public static int width;
    public static int height;

    public static void adjustLayout(Context context, View view) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A landscape 1920 by 1080 screen gives 1080 by 1080; a portrait 1080 by 1920 screen gives
        // 1080 by 1920.
        width = Math.min(metrics.widthPixels, metrics.heightPixels);
        height = metrics.heightPixels;
        // The view must already carry layout params, since they are changed in place.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }
}
