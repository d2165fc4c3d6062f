/*
 * Hands out MP4 paths named by timestamp, inside a videos folder named after the app's package on
 * external storage; the folder is created on each call.
 */
package com.xxlib.utils.record;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Where recordings go: a new file under com.xmodgamesmax/videos on the external storage. */
public class VideoPathProvider {
    private final File dir;

    public VideoPathProvider(Context context) {
        dir = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/videos");
    }

    /** A new file's path, named by the time of the call. */
    public String getPath() {
        dir.mkdirs();
        // Millisecond resolution with Locale.US digits; two calls in the same millisecond get the
        // same path.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(dir, "video_" + name + ".mp4").getAbsolutePath();
    }
}
