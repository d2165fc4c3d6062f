package com.xxlib.utils;

import android.os.Environment;

public class StorageUtils {
    /** Whether the external storage, where recordings go, has this many bytes free. */
    public static boolean hasEnoughSpace(long bytes) {
        return Environment.getExternalStorageDirectory().getUsableSpace() >= bytes;
    }
}
