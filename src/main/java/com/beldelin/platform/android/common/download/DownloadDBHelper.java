/*
 * Keeps one SQLite row per package name. Downloader reads the saved row when it is built and
 * writes it back as the download moves on. package_name is the primary key and saveInfo replaces
 * on conflict, so each package has at most one saved download, and saving a new URL overwrites the
 * old row. One helper is shared per application context, so every caller uses the same database
 * connection.
 */
package com.beldelin.platform.android.common.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The downloads, one row per package, in the SQLite database beldelin_download.db. */
public class DownloadDBHelper extends SQLiteOpenHelper {
    private static final String TABLE = "download_info";
    private static DownloadDBHelper instance;
    private final Context appContext;

    private DownloadDBHelper(Context appContext) {
        super(appContext, "beldelin_download.db", null, 1);
        this.appContext = appContext;
    }

    /** One helper per application (a test run may create several applications in one process). */
    public static synchronized DownloadDBHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new DownloadDBHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The sizes are INTEGER columns read back with getLong. is_send holds the DownloadInfo
        // report flag.
        db.execSQL("CREATE TABLE " + TABLE + " (package_name TEXT PRIMARY KEY, download_url TEXT, app_name TEXT,"
                + " user_id TEXT, total_size INTEGER, complete_size INTEGER, is_send INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The saved download of packageName, or null. */
    public DownloadInfo getInfoByPackage(String packageName) {
        // The package name is bound as a query argument rather than joined into the SQL.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT download_url, app_name, user_id, total_size, complete_size, is_send FROM "
                + TABLE + " WHERE package_name = ?", new String[]{packageName});
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Column indexes follow the SELECT list: 0 url, 1 app name, 2 user, 3 total size, 4
            // complete size, 5 is_send.
            DownloadInfo info = new DownloadInfo(cursor.getString(0), cursor.getString(1), packageName, cursor.getString(2));
            info.setTotalSize(cursor.getLong(3));
            info.setCompeleteSize(cursor.getLong(4));
            info.setIsSend(cursor.getInt(5));
            return info;
        } finally {
            // Closed in finally, so the early null return also releases the cursor.
            cursor.close();
        }
    }

    /** Inserts the download or replaces the saved one of its package. */
    public void saveInfo(DownloadInfo info) {
        ContentValues values = new ContentValues();
        values.put("package_name", info.getPackageName());
        values.put("download_url", info.getDownloadUrl());
        values.put("app_name", info.getAppName());
        values.put("user_id", info.getUserId());
        values.put("total_size", info.getTotalSize());
        values.put("complete_size", info.getCompeleteSize());
        values.put("is_send", info.getIsSend());
        // CONFLICT_REPLACE deletes the package's old row and inserts this one, so saving again
        // updates its sizes and flag.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
