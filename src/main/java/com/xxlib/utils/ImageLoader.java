/*
 * Loads images from a URL or a local path. loadBitmap works on the calling thread; displayImage
 * and loadImage run on a shared pool of two threads and post results to the main thread. Both
 * record the URL a view last asked for and drop late results for any other URL: displayImage keeps
 * it in a WeakHashMap, loadImage in the view's tag. loadImage also keeps web images as files,
 * named by toLocalPath.
 */
package com.xxlib.utils;

import java.io.File;
import com.alnoVo.View.xxApplication;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.xxlib.utils.log.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    /** Loads an image from a URL or a local path on the calling thread; null when it can't. */
    public static Bitmap loadBitmap(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        // The "http" prefix covers https too, and anything else is decoded as a file path.
        if (!url.startsWith("http")) {
            return BitmapFactory.decodeFile(url);
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status other than 200 gives null.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                // decodeStream gives null for data that isn't an image.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.error("ImageLoader", e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static ImageLoader instance;
    /**
     * Two worker threads are shared by every request, and further requests wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a discarded view be collected even while it still has an entry here.
     */
    private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /** Shows the placeholder, then the image once loaded in the background (if the view still wants it). */
    public void displayImage(final String url, final ImageView view, int placeholder) {
        view.setImageResource(placeholder);
        // This replaces any earlier URL for the view, so an earlier load that finishes later is
        // not shown.
        wanted.put(view, url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(url);
                // When loading fails, the placeholder stays.
                if (bitmap == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread: only the URL the view asked for last is
                        // shown.
                        if (url.equals(wanted.get(view))) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    public interface ImageCallback {
        /** drawable is null when the image could not be loaded. */
        void onLoaded(Drawable drawable, ImageView imageView, String url);
    }

    /** Where a loaded web image is kept (a path of the cache folder); a local path stays as it is. */
    public static String toLocalPath(String url) {
        if (url == null || !url.startsWith("http")) {
            return url;
        }
        File dir = new File(xxApplication.appContext.getCacheDir(), "images");
        // The name is the hex of url.hashCode(), so the same URL always maps to the same file; the
        // images folder is made when FileUtil.write saves it.
        return new File(dir, Integer.toHexString(url.hashCode()) + ".img").getPath();
    }

    /** Loads a web image (kept in the cache folder) or a local one in the background, then calls back on the main thread. */
    public void loadImage(final String url, final ImageView view, final ImageCallback callback) {
        // The tag marks the latest URL, and a later call on the same view replaces it.
        view.setTag(url);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String local = toLocalPath(url);
                // The cached file is tried first, so a web image already saved needs no network; a
                // local path is decoded directly.
                Bitmap bitmap = local == null ? null : BitmapFactory.decodeFile(local);
                if (bitmap == null && url != null && url.startsWith("http")) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        // The file is decoded only after FileUtil.write has saved the whole
                        // stream; a false from write leaves bitmap null.
                        if (conn.getResponseCode() == 200 && FileUtil.write(local, conn.getInputStream())) {
                            bitmap = BitmapFactory.decodeFile(local);
                        }
                        conn.disconnect();
                    } catch (Exception e) {
                        Logger.error("ImageLoader", e);
                    }
                }
                // The drawable is built on the worker thread, with the view's resources.
                final Drawable drawable = bitmap == null ? null : new BitmapDrawable(view.getResources(), bitmap);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null URL never calls back; a failed load does call back with a null
                        // drawable, but only while the tag still matches.
                        if (url != null && url.equals(view.getTag())) {
                            callback.onLoaded(drawable, view, url);
                        }
                    }
                });
            }
        });
    }
}
