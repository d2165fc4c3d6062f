/*
 * Returns a mutable ARGB_8888 copy of the picture with the text drawn on it. The source is
 * recycled here, so callers must keep only the returned bitmap.
 */
package com.xxlib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Writes a text mark in the lower right corner of a picture. */
public class WatermarkHelper {
    public static Bitmap addWatermark(Context context, Bitmap source, String text) {
        Bitmap marked = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(marked);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setAlpha(200);
        // The text size is a thirtieth of the width, with a 12 px floor: a 600 px wide picture
        // gets 20, and a 300 px wide one gets 12.
        paint.setTextSize(Math.max(12, marked.getWidth() / 30f));
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        // The right margin and the gap from the bottom edge to the baseline both equal the text
        // size.
        float x = marked.getWidth() - paint.measureText(text) - paint.getTextSize();
        float y = marked.getHeight() - paint.getTextSize();
        canvas.drawText(text, x, y, paint);
        source.recycle();
        return marked;
    }
}
