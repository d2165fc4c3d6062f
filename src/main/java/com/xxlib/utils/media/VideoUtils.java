/*
 * Reads a first-frame thumbnail and the duration of a local video file through
 * MediaMetadataRetriever. Each call makes its own retriever and frees it in finally, so a
 * retriever is never shared or left open. Any failure is logged as a warning and turned into null
 * or 0.
 */
package com.xxlib.utils.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;

import com.xxlib.utils.log.Logger;

public class VideoUtils {
    /** A frame of the video file as a BitmapDrawable; null when none can be read. */
    public static Drawable getThumbnail(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The one-argument form returns the sync frame closest to time 0, given in
            // microseconds.
            Bitmap frame = retriever.getFrameAtTime(0);
            return frame == null ? null : new BitmapDrawable(frame);
        } catch (Exception e) {
            Logger.warn("VideoUtils", "no thumbnail of " + path + ": " + e);
            return null;
        } finally {
            release(retriever);
        }
    }

    /** The video's length in ms; 0 when unknown. */
    public static int getDuration(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A non-numeric value throws NumberFormatException, which the catch turns into 0.
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (Exception e) {
            Logger.warn("VideoUtils", "no duration of " + path + ": " + e);
            return 0;
        } finally {
            release(retriever);
        }
    }

    /**
     * Release can throw on a retriever that is already released; that is swallowed so finally
     * never replaces the method's return value.
     */
    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // already released
        }
    }
}
