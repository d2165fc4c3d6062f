/*
 * Looks up a drawable resource, styled by the given context's theme.
 */
package com.xxlib.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DrawableUtils {
    public static Drawable getDrawable(Context context, int id) {
        return context.getResources().getDrawable(id, context.getTheme());
    }
}
