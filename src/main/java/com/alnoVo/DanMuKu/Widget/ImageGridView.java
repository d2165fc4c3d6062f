/*
 * Lists the device's images in a three-column grid and tracks picks in a list the caller owns and
 * passes in. refresh fills images from the media store, or from a folder scan when that gives
 * nothing, trims stale picks and tells the listener; taps go through togglePick, which updates the
 * picks, redraws and reports the count. Thumbnails decode on a background executor, scaled down
 * near cellSize, cached in an LruCache and set on the main thread. release stops the loader and
 * empties the cache.
 */
package com.alnoVo.DanMuKu.Widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.xmodgamesmax.R;
import com.xxlib.utils.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A grid of the device's images, newest first, of which up to maxCount can be picked (with one,
 * a tap on another image moves the pick to it).
 */
public class ImageGridView extends GridView {
    public interface Listener {
        void onPickCountChanged(int pickedCount, int maxCount);

        void onAlbumChanged(String albumName);
    }

    private final int maxCount;
    /**
     * The caller's list, changed in place, so the caller sees picks without calling getKeySet; its
     * order is the pick order.
     */
    private final ArrayList<String> picked;
    private final Listener listener;
    private final List<String> images = new ArrayList<String>();
    /**
     * Holds up to 60 thumbnails, counted per entry because sizeOf is not overridden.
     */
    private final LruCache<String, Bitmap> thumbs = new LruCache<String, Bitmap>(60);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int cellSize;

    public ImageGridView(Context context, int maxCount, ArrayList<String> picked, Listener listener) {
        super(context);
        this.maxCount = maxCount;
        this.picked = picked;
        this.listener = listener;
        // Cells are a quarter of the screen width tall, and thumbnails are scaled against this
        // size. Example: a 1080-pixel-wide screen gives 270.
        cellSize = context.getResources().getDisplayMetrics().widthPixels / 4;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setNumColumns(3);
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                togglePick(images.get(position));
            }
        });
    }

    /** Lists the device's images again; picks of images that are gone are dropped. */
    public void refresh() {
        images.clear();
        images.addAll(queryImages());
        // This mutates the caller's list, so picks of deleted images disappear there too before
        // the count is reported.
        picked.retainAll(images);
        adapter.notifyDataSetChanged();
        listener.onAlbumChanged(getContext().getString(R.string.img_choose_all_images));
        listener.onPickCountChanged(picked.size(), maxCount);
    }

    /** The picked images' paths, in the order they were picked. */
    public List<String> getKeySet() {
        return new ArrayList<String>(picked);
    }

    private void togglePick(String path) {
        // remove returns true for a picked path, which unpicks it; otherwise the branches below
        // try to add it.
        if (!picked.remove(path)) {
            if (picked.size() < maxCount) {
                picked.add(path);
            } else if (maxCount == 1) {
                picked.clear();
                picked.add(path);
            } else {
                // At a limit above one, an extra tap is ignored with no redraw and no listener
                // call.
                return;
            }
        }
        adapter.notifyDataSetChanged();
        listener.onPickCountChanged(picked.size(), maxCount);
    }

    /** The media store's images; where it has none, the image files of the Pictures and DCIM folders. */
    private List<String> queryImages() {
        List<String> paths = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            // Rows whose path is null or whose file no longer exists are skipped; the DESC order
            // on DATE_MODIFIED keeps the newest first.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile()) {
                    paths.add(path);
                }
            }
        } catch (RuntimeException e) {
            // A runtime failure of the query is logged and keeps the paths read so far; only an
            // empty list triggers the folder scan below.
            Logger.error("ImageGridView", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (paths.isEmpty()) {
            List<File> files = new ArrayList<File>();
            collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files, 3);
            collectImages(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files, 3);
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File file : files) {
                paths.add(file.getAbsolutePath());
            }
        }
        return paths;
    }

    private static void collectImages(File dir, List<File> out, int depth) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            // Descends into non-hidden folders while depth is positive; with depth 3, files up to
            // three folder levels below Pictures or DCIM are found.
            if (file.isDirectory() && depth > 0 && !name.startsWith(".")) {
                collectImages(file, out, depth - 1);
            } else if (file.isFile() && Arrays.asList("jpg", "jpeg", "png", "webp", "gif")
                    .contains(name.substring(name.lastIndexOf('.') + 1))) {
                // Reached for a file whose extension, the lowercased text after the last dot, is
                // in the list, so PHOTO.JPG matches jpg.
                out.add(file);
            }
        }
    }

    private void showThumb(final String path, final ImageView view) {
        // The tag records which path the recycled view now shows, so a late decode for an earlier
        // path won't overwrite it.
        view.setTag(path);
        Bitmap cached = thumbs.get(path);
        // The bitmap is set even when null, which clears a recycled cell's previous image while
        // the decode runs.
        view.setImageBitmap(cached);
        if (cached != null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                options.inSampleSize = 1;
                // Doubles inSampleSize while the halved size still covers cellSize in both
                // dimensions. Example: 4000x3000 with cellSize 270 stops at 8, because 16 would
                // give 250 wide; the result is 500x375.
                while (options.outWidth / (options.inSampleSize * 2) >= cellSize
                        && options.outHeight / (options.inSampleSize * 2) >= cellSize) {
                    options.inSampleSize *= 2;
                }
                options.inJustDecodeBounds = false;
                final Bitmap thumb = BitmapFactory.decodeFile(path, options);
                // A file that can't be decoded leaves the cell empty and is not cached, so a later
                // bind tries again.
                if (thumb == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        thumbs.put(path, thumb);
                        if (path.equals(view.getTag())) {
                            view.setImageBitmap(thumb);
                        }
                    }
                });
            }
        });
    }

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell holds the thumbnail at child index 0 and the picked mark at index 1; a
            // recycled cell keeps that layout, which the lines below rely on.
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(getContext());
                cell.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, cellSize));
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundResource(R.color.img_choose_thumb_empty);
                cell.addView(image, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                View mark = new View(getContext());
                mark.setBackgroundResource(R.drawable.img_choose_picked);
                cell.addView(mark, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            String path = images.get(position);
            showThumb(path, (ImageView) cell.getChildAt(0));
            cell.getChildAt(1).setVisibility(picked.contains(path) ? View.VISIBLE : View.GONE);
            return cell;
        }
    };

    /** The chooser closed: thumbnails go, and no more are loaded. */
    public void release() {
        // shutdownNow interrupts a running decode and drops the queued ones.
        executor.shutdownNow();
        thumbs.evictAll();
    }
}
