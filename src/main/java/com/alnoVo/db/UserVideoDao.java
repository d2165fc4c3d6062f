/*
 * Stores recorded videos in user_video.db, one row per file path, and rebuilds UserVideo objects
 * from those rows. One shared helper instance is tied to the application context. Every read goes
 * through a single query helper that selects a fixed column list and sorts by create_time, so
 * single lookups return the newest match. Updates change only the named columns of the row with
 * the given path, and change nothing if no such row exists.
 */
package com.alnoVo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnoVo.DanMuKu.Aidl.UserVideo;

import java.util.ArrayList;
import java.util.List;

/** The recorded videos of this device, by file path, newest first. */
public class UserVideoDao extends SQLiteOpenHelper {
    /**
     * This order fixes the cursor indices read in query: path is 0 and share_time is 13. Adding or
     * moving a column means changing both places.
     */
    private static final String COLUMNS = "path, name, description, size, duration, create_time, share_state, "
            + "game_name, package_name, quality, type, video_id, video_url, share_time";
    private static UserVideoDao instance;
    private final Context appContext;

    private UserVideoDao(Context context) {
        super(context, "user_video.db", null, 1);
        appContext = context;
    }

    /**
     * Callers may pass any context. Its application context is compared, and a new helper is made,
     * with the old one closed first, only when that context differs.
     */
    public static synchronized UserVideoDao getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            if (instance != null) {
                instance.close();
            }
            instance = new UserVideoDao(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE video (path TEXT PRIMARY KEY, name TEXT, description TEXT, size INTEGER, "
                + "duration INTEGER, create_time INTEGER, share_state INTEGER, game_name TEXT, package_name TEXT, "
                + "quality INTEGER, type INTEGER, video_id INTEGER, video_url TEXT, share_time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void add(Context context, String name, String description, String path, int size, int duration,
                    int createTime, int state, String gameName, String packageName, int quality, int type, int videoId) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("name", name);
        values.put("description", description);
        values.put("size", size);
        values.put("duration", duration);
        values.put("create_time", createTime);
        values.put("share_state", state);
        values.put("game_name", gameName);
        values.put("package_name", packageName);
        values.put("quality", quality);
        values.put("type", type);
        values.put("video_id", videoId);
        // A new video's share time starts equal to its creation time; updateVideoUrl overwrites it
        // later.
        values.put("share_time", createTime);
        // Adding an existing path replaces the whole row, including any URL, which this insert
        // leaves empty.
        getWritableDatabase().insertWithOnConflict("video", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List getLocalVideos(Context context) {
        return query(null, null);
    }

    public UserVideo queryVideo(Context context, String path) {
        // Path is the primary key, so at most one video matches.
        List<UserVideo> videos = query("path = ?", new String[]{path});
        return videos.isEmpty() ? null : videos.get(0);
    }

    public UserVideo getVideoByUrl(Context context, String url) {
        // video_url is not unique; when several rows share it, the one with the latest create_time
        // is returned.
        List<UserVideo> videos = query("video_url = ?", new String[]{url});
        return videos.isEmpty() ? null : videos.get(0);
    }

    public void updateVideoName(Context context, String path, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        getWritableDatabase().update("video", values, "path = ?", new String[]{path});
    }

    public void updateShareState(Context context, String path, int state) {
        ContentValues values = new ContentValues();
        values.put("share_state", state);
        getWritableDatabase().update("video", values, "path = ?", new String[]{path});
    }

    /** The video was posted: its URL, and now as its share time. */
    public void updateVideoUrl(Context context, String path, String url) {
        ContentValues values = new ContentValues();
        values.put("video_url", url);
        // Seconds since the epoch, narrowed to int.
        values.put("share_time", (int) (System.currentTimeMillis() / 1000));
        getWritableDatabase().update("video", values, "path = ?", new String[]{path});
    }

    public void delete(Context context, String path) {
        getWritableDatabase().delete("video", "path = ?", new String[]{path});
    }

    private List<UserVideo> query(String where, String[] args) {
        List<UserVideo> videos = new ArrayList<UserVideo>();
        // The where clause is appended as text, while its values are bound through args. Callers
        // therefore put placeholders in where and pass the values separately.
        Cursor c = getReadableDatabase().rawQuery("SELECT " + COLUMNS + " FROM video"
                + (where == null ? "" : " WHERE " + where) + " ORDER BY create_time DESC", args);
        try {
            while (c.moveToNext()) {
                UserVideo video = new UserVideo();
                video.setPath(c.getString(0));
                video.setName(c.getString(1));
                video.setDescription(c.getString(2));
                video.setSize(c.getInt(3));
                video.setDuration(c.getInt(4));
                video.setCreateTime(c.getInt(5));
                video.setShareState(c.getInt(6));
                video.setGameName(c.getString(7));
                video.setPackageName(c.getString(8));
                video.setQuality(c.getInt(9));
                video.setType(c.getInt(10));
                video.setVideoId(c.getInt(11));
                video.setVideoUrl(c.getString(12));
                video.setShareTime(c.getInt(13));
                videos.add(video);
            }
        } finally {
            c.close();
        }
        return videos;
    }
}
