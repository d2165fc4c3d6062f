/*
 * Keeps the user's chosen games in one SQLite table keyed by package name, opened or created on
 * first use through SQLiteOpenHelper. addGame inserts or overwrites a row and removeGame deletes
 * one. findGame and getGames both go through the private query, which turns rows into AppInfo
 * objects sorted by name.
 */
package com.alnoVo.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnoVo.Model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/** The user's "My Games": the installed games the user added, kept in SQLite. */
public class PluginManager extends SQLiteOpenHelper {
    public PluginManager(Context context) {
        // The database is at version 1, and onUpgrade is empty, so raising this number runs no
        // migration on an existing table.
        super(context, "my_games.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE game (package_name TEXT PRIMARY KEY, name TEXT, version_code INTEGER, app_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean addGame(String name, String packageName, int versionCode, int appId) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("name", name);
        values.put("version_code", versionCode);
        values.put("app_id", appId);
        // CONFLICT_REPLACE makes adding a package that is already stored overwrite its row instead
        // of failing; -1 from the insert means no row was written.
        return getWritableDatabase().insertWithOnConflict("game", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    public void removeGame(String packageName) {
        getWritableDatabase().delete("game", "package_name = ?", new String[]{packageName});
    }

    public AppInfo findGame(String packageName) {
        List<AppInfo> games = query("package_name = ?", new String[]{packageName});
        return games.isEmpty() ? null : games.get(0);
    }

    public List<AppInfo> getGames() {
        return query(null, null);
    }

    private List<AppInfo> query(String where, String[] args) {
        List<AppInfo> games = new ArrayList<AppInfo>();
        // app_id is stored but is not among the columns read here, and rows come back ordered by
        // the name column.
        Cursor c = getReadableDatabase().query("game", new String[]{"package_name", "name", "version_code"}, where, args, null, null, "name");
        try {
            while (c.moveToNext()) {
                games.add(new AppInfo(c.getString(0), c.getString(1), c.getInt(2), null, null));
            }
        } finally {
            // Closing in finally frees the cursor even when building an AppInfo throws.
            c.close();
        }
        return games;
    }
}
