package com.xxlib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.graphics.BitmapFactory;

import java.io.File;

public class BitmapUtils {
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** Takes the image off the view and frees its bitmap. */
    public static void recycleImage(ImageView view) {
        Drawable drawable = view.getDrawable();
        view.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            recycle(((BitmapDrawable) drawable).getBitmap());
        }
    }

    private static BitmapUtils instance;

    public static synchronized BitmapUtils getInstance() {
        if (instance == null) {
            instance = new BitmapUtils();
        }
        return instance;
    }

    /**
     * A copy whose longer side is maxSide, in the given config (null: the source's); the source
     * itself when it has that size already.
     */
    public Bitmap scale(Bitmap.Config config, Bitmap src, int maxSide) {
        int longer = Math.max(src.getWidth(), src.getHeight());
        if (longer == maxSide && (config == null || config == src.getConfig())) {
            return src;
        }
        int width = Math.max(1, Math.round(src.getWidth() * (float) maxSide / longer));
        int height = Math.max(1, Math.round(src.getHeight() * (float) maxSide / longer));
        Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
        if (config != null && scaled.getConfig() != config) {
            scaled = scaled.copy(config, false);
        }
        return scaled;
    }

    /** Decodes an image file, scaled down by powers of two to at most 1280 pixels a side. */
    public Bitmap decodeFile(Context context, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        while (options.outWidth / sample > 1280 || options.outHeight / sample > 1280) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
