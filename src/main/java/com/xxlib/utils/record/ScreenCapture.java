/*
 * Captures a single screenshot: a mirrored virtual display renders into a two-image RGBA reader,
 * and after a fixed delay on the main thread the newest image is copied into a width by height
 * bitmap. Everything it creates, and the projection itself, is released before the callback runs,
 * so a projection serves only one capture.
 */
package com.xxlib.utils.record;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

import com.xxlib.utils.log.Logger;

/**
 * Takes one picture of the screen from a MediaProjection: the projection's virtual display draws
 * into an ImageReader, whose latest frame becomes a Bitmap.
 */
@TargetApi(21)
public class ScreenCapture {
    private static final String TAG = "ScreenCapture";
    /** Time for the consent prompt and its activity to leave the screen before the frame is read. */
    private static final long DELAY_MS = 1000;

    public interface Callback {
        /** The picture, or null when the display gave no frame; called on the main thread. */
        void onCaptured(Bitmap bitmap);
    }

    public static void capture(final MediaProjection projection, final int width, final int height, int dpi, final Callback callback) {
        // The main looper runs both the projection callback and the delayed read, so onCaptured
        // always runs on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // Android 14 wants a callback before the capture; this one has nothing to do, the capture
        // releases the projection itself.
        projection.registerCallback(new MediaProjection.Callback() {
        }, handler);
        // With two images, the display can fill one while the reader holds the other;
        // acquireLatestImage then drops the older one.
        final ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        final VirtualDisplay display = projection.createVirtualDisplay(TAG, width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                Image image = reader.acquireLatestImage();
                if (image != null) {
                    // Rows may be padded: the bitmap is as wide as a row, then cut to the screen.
                    Image.Plane plane = image.getPlanes()[0];
                    // Example: a width of 1080 with a row stride of 4352 bytes and 4-byte pixels
                    // gives a bitmap 1088 px wide, from which the left 1080 columns are kept.
                    Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
                    rows.copyPixelsFromBuffer(plane.getBuffer());
                    bitmap = Bitmap.createBitmap(rows, 0, 0, width, height);
                    image.close();
                } else {
                    Logger.warn(TAG, "the display gave no frame");
                }
                // The display is released before the reader closes, so it stops drawing into a
                // surface that is about to go away.
                if (display != null) {
                    display.release();
                }
                reader.close();
                projection.stop();
                callback.onCaptured(bitmap);
            }
        }, DELAY_MS);
    }
}
