/*
 * Stores one row per mark in download.db, each holding a serialized GameSoftData, an APK path
 * built from the download folder, and the time it was added. Writes replace any earlier row with
 * the same mark. Reads parse the stored bytes back into DownloadItem objects, earliest added
 * first.
 */
package com.alnoVo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnoVo.Model.DownloadItem;
import com.alnoVo.View.xxApplication;
import com.protocol.model.TaskProtocol;
import com.xxlib.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

/** The games being downloaded, by mark name, with the game's data and the APK's path. */
public class DownloadDao extends SQLiteOpenHelper {
    public DownloadDao(Context context) {
        super(context, "download.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE download (mark TEXT PRIMARY KEY, data BLOB, path TEXT, added INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void add(String mark, TaskProtocol.GameSoftData data) {
        ContentValues values = new ContentValues();
        values.put("mark", mark);
        values.put("data", data.toByteArray());
        // Same path form that DownloadTask uses for a game file: download folder, then mark, then
        // .apk.
        values.put("path", xxApplication.downloadDir + mark + ".apk");
        values.put("added", System.currentTimeMillis());
        // Adding a mark again overwrites its data and resets its added time.
        getWritableDatabase().insertWithOnConflict("download", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public DownloadItem find(String mark) {
        List<DownloadItem> items = query("mark = ?", new String[]{String.valueOf(mark)});
        return items.isEmpty() ? null : items.get(0);
    }

    public List<DownloadItem> getAll() {
        return query(null, null);
    }

    public void delete(String mark) {
        getWritableDatabase().delete("download", "mark = ?", new String[]{String.valueOf(mark)});
    }

    private List<DownloadItem> query(String where, String[] args) {
        List<DownloadItem> items = new ArrayList<DownloadItem>();
        // Sorted ascending by added time, so the earliest added row comes first.
        Cursor c = getReadableDatabase().query("download", new String[]{"data", "path"}, where, args, null, null, "added");
        try {
            while (c.moveToNext()) {
                try {
                    items.add(new DownloadItem(TaskProtocol.GameSoftData.parseFrom(c.getBlob(0)), c.getString(1)));
                } catch (Exception e) {
                    Logger.error("DownloadDao", e);
                }
            }
        } finally {
            c.close();
        }
        return items;
    }
}
