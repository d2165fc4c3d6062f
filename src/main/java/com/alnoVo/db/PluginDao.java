/*
 * Keeps installed plugins in plugin.db keyed by uid, storing the serialized Software message and
 * the archive path given at install time. Lookups read only the data column and rebuild an
 * InstalledPlugin from it.
 */
package com.alnoVo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alnoVo.Model.InstalledPlugin;
import com.protocol.model.TaskProtocol;
import com.xxlib.utils.log.Logger;

/** The installed plugins, one per uid: the plugin's data and its archive's path. */
public class PluginDao extends SQLiteOpenHelper {
    public PluginDao(Context context) {
        super(context, "plugin.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE plugin (uid INTEGER PRIMARY KEY, data BLOB, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void add(TaskProtocol.Software plugin, String path) {
        ContentValues values = new ContentValues();
        values.put("uid", plugin.getUid());
        values.put("data", plugin.toByteArray());
        values.put("path", path);
        // The uid is the key, so installing a plugin again replaces its earlier row.
        getWritableDatabase().insertWithOnConflict("plugin", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public InstalledPlugin findByUid(int uid) {
        Cursor c = getReadableDatabase().query("plugin", new String[]{"data"}, "uid = ?",
                new String[]{String.valueOf(uid)}, null, null, null);
        try {
            // At most one row can match, because uid is the primary key.
            if (c.moveToNext()) {
                return new InstalledPlugin(TaskProtocol.Software.parseFrom(c.getBlob(0)));
            }
        } catch (Exception e) {
            // A parse failure is logged and falls through to null, the same answer as an unknown
            // uid.
            Logger.error("PluginDao", e);
        } finally {
            c.close();
        }
        return null;
    }
}
