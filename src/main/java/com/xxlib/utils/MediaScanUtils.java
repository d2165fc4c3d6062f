package com.xxlib.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

public class MediaScanUtils {
    /** Asks the media scanner to add the file, so galleries list it. */
    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
