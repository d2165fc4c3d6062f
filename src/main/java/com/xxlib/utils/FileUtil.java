/*
 * Static file helpers: whole-file read and write built on readAll, which drains a stream into
 * memory, plus delete and saving a bitmap as a JPEG. read turns any failure into null, while write
 * and saveBitmap pass IOExceptions on to the caller.
 */
package com.xxlib.utils;

import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
    /** The file's bytes, or null when it can't be read. */
    public static byte[] read(String path) {
        File file = new File(path);
        // A missing path or a folder gives null before any stream is opened.
        if (!file.isFile()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the stream to the file, making its folder; false when the folder can't be made. */
    public static boolean write(String path, InputStream in) throws IOException {
        File file = new File(path);
        File dir = file.getParentFile();
        // An existing folder skips mkdirs, and a path with no parent folder is written as it is.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            // The whole stream is held in memory before writing, and the caller still owns and
            // closes in.
            out.write(readAll(in));
        } finally {
            out.close();
        }
        return true;
    }

    public static boolean delete(String path) {
        return new File(path).delete();
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads until the end of the stream, so an empty stream gives an empty array.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Writes the bitmap as a JPEG file. */
    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Quality is 90, and the file stream is closed even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}
