package com.alnoVo.DanMuKu.Widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.xmodgamesmax.R;
import com.xxlib.utils.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A grid of the pictures on the device (camera and pictures folders); a tap ticks or unticks one,
 * up to maxCount. getKeySet gives the ticked paths in the order they were ticked.
 */
public class ImageChooseView extends GridView {
    public interface OnChooseListener {
        void onSelectedCountChanged(int selectedCount, int totalCount);

        void onFolderChanged(String folder);
    }

    private final int maxCount;
    private final ArrayList<String> selected = new ArrayList<String>();
    private final List<String> images = new ArrayList<String>();
    private final OnChooseListener listener;
    private final BaseAdapter adapter;

    public ImageChooseView(Context context, int maxCount, ArrayList<String> preselected, OnChooseListener listener) {
        super(context);
        this.maxCount = maxCount;
        this.listener = listener;
        selected.addAll(preselected);
        setNumColumns(3);
        String folder = "";
        for (String dir : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES}) {
            File root = Environment.getExternalStoragePublicDirectory(dir);
            int before = images.size();
            scan(root, 0);
            if (folder.length() == 0 && images.size() > before) {
                folder = root.getName();
            }
        }
        final int size = (int) (100 * getResources().getDisplayMetrics().density);
        adapter = new BaseAdapter() {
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
                ImageView cell = convertView == null ? new ImageView(getContext()) : (ImageView) convertView;
                cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
                cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String path = images.get(position);
                cell.setBackgroundResource(selected.contains(path) ? R.color.image_chosen : R.color.transparent);
                cell.setPadding(6, 6, 6, 6);
                ImageLoader.getInstance().loadImage(path, cell, new ImageLoader.ImageCallback() {
                    @Override
                    public void onLoaded(Drawable drawable, ImageView imageView, String url) {
                        if (drawable != null) {
                            imageView.setImageDrawable(drawable);
                        } else {
                            imageView.setImageResource(R.drawable.chat_image_default);
                        }
                    }
                });
                return cell;
            }
        };
        setAdapter(adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position));
            }
        });
        listener.onFolderChanged(folder);
    }

    private void scan(File dir, int depth) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory() && depth < 2) {
                scan(file, depth + 1);
            } else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                images.add(file.getPath());
            }
        }
    }

    private void toggle(String path) {
        if (selected.remove(path)) {
            listener.onSelectedCountChanged(selected.size(), images.size());
        } else if (selected.size() < maxCount) {
            selected.add(path);
            listener.onSelectedCountChanged(selected.size(), images.size());
        }
        adapter.notifyDataSetChanged();
    }

    public ArrayList<String> getKeySet() {
        return selected;
    }

    public void release() {
        setAdapter(null);
        images.clear();
    }
}
