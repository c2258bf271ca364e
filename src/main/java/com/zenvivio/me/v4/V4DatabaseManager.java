/*
 * Keeps upload tasks in one SQLite table. addUploadTask inserts a FileInfo and writes the new row
 * id back into it. updateUploadInfo rewrites status, progress and HTTP code by that id. The query
 * helpers rebuild FileInfo objects from the rows in id order. Any schema upgrade drops the table,
 * so every queued upload is lost.
 */
package com.zenvivio.me.v4;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvivio.enumeration.FileExtensionType;
import com.zenvivio.model.FileInfo;

import java.util.ArrayList;

/**
 * The app's database: one row per queued upload.
 */
public class V4DatabaseManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "v4.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_UPLOAD = "upload";
    private static V4DatabaseManager instance;
    private final Context mContext;

    private V4DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    /**
     * One helper per application context.
     */
    public static synchronized V4DatabaseManager getInstance(Context context) {
        // The helper is kept per application context, compared by reference. Callers passing an
        // activity still share one helper, and only a different application context replaces it.
        Context app = context.getApplicationContext();
        if (instance == null || instance.mContext != app)
            instance = new V4DatabaseManager(app);
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // device_id and dst are NOT NULL, so an insert without them fails. httpcode starts at 0
        // because addUploadTask never sets it.
        db.execSQL("CREATE TABLE " + TABLE_UPLOAD + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, device_id TEXT NOT NULL, sid TEXT, dst TEXT NOT NULL, "
                + "name TEXT, relpath TEXT, ext TEXT, extension TEXT, upload_url TEXT, "
                + "media_source INTEGER, total INTEGER, status INTEGER NOT NULL DEFAULT 0, "
                + "progress INTEGER NOT NULL DEFAULT 0, httpcode INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_UPLOAD);
        onCreate(db);
    }

    /**
     * Stores the upload and sets fi.id to its row id.
     */
    public long addUploadTask(FileInfo fi, String dst, int mediaSource, int total) {
        ContentValues values = new ContentValues();
        values.put("device_id", fi.mDeviceID);
        values.put("sid", fi.sid);
        values.put("dst", dst);
        values.put("name", fi.name);
        values.put("relpath", fi.relpath);
        values.put("ext", fi.ext);
        // The enum constant's name is stored so that query can restore it with valueOf. A null
        // extension stays null.
        values.put("extension", (fi.extension != null) ? fi.extension.name() : null);
        values.put("upload_url", fi.upload_url);
        values.put("media_source", mediaSource);
        values.put("total", total);
        values.put("status", fi.uploadStatus);
        values.put("progress", fi.progress);
        // SQLiteDatabase.insert returns -1 when the row cannot be written, for example with a null
        // device_id or dst, and that -1 then lands in fi.id.
        fi.id = getWritableDatabase().insert(TABLE_UPLOAD, null, values);
        return fi.id;
    }

    public void updateUploadInfo(FileInfo fi) {
        ContentValues values = new ContentValues();
        values.put("status", fi.uploadStatus);
        values.put("progress", fi.progress);
        values.put("httpcode", fi.httpcode);
        // Only these three columns change, and the row is found by fi.id. fi must therefore come
        // from addUploadTask or a query. An id with no matching row updates nothing.
        getWritableDatabase().update(TABLE_UPLOAD, values, "id = ?", new String[]{String.valueOf(fi.id)});
    }

    public void deleteUploadInfo(long id) {
        getWritableDatabase().delete(TABLE_UPLOAD, "id = ?", new String[]{String.valueOf(id)});
    }

    public int deleteUploadInfoFromDst(String deviceId, String dst) {
        // Returns the number of rows removed, which is 0 when none match.
        return getWritableDatabase().delete(TABLE_UPLOAD, "device_id = ? AND dst = ?", new String[]{deviceId, dst});
    }

    public ArrayList<FileInfo> getUploadQueue(String deviceId, String dst) {
        // Rows come back oldest first, because query orders them by id.
        return query("device_id = ? AND dst = ?", deviceId, dst);
    }

    public ArrayList<FileInfo> getUploadQueueByStatus(int status) {
        return query("status = ?", String.valueOf(status));
    }

    /**
     * The upload with that id, or null.
     */
    public FileInfo getUploadQueueByID(long id) {
        ArrayList<FileInfo> list = query("id = ?", String.valueOf(id));
        // id is the primary key, so the list holds at most one row.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * How many uploads of the device are pending or processing.
     */
    public int getOnGoingProcess(String deviceId) {
        // The ongoing statuses are fixed here as 0 and 1, so no other status value is ever
        // counted.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_UPLOAD,
                "device_id = ? AND status IN (0, 1)", new String[]{deviceId});
    }

    public int getOnGoingProcessWithState(int status) {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_UPLOAD,
                "status = ?", new String[]{String.valueOf(status)});
    }

    /**
     * Every query sorts by id ascending and reads columns by name. dst, media_source and total are
     * written to the row but never read back into a FileInfo.
     */
    private ArrayList<FileInfo> query(String selection, String... args) {
        ArrayList<FileInfo> list = new ArrayList<FileInfo>();
        Cursor c = getReadableDatabase().query(TABLE_UPLOAD, null, selection, args, null, null, "id");
        try {
            while (c.moveToNext()) {
                FileInfo fi = new FileInfo();
                fi.id = c.getLong(c.getColumnIndexOrThrow("id"));
                fi.mDeviceID = c.getString(c.getColumnIndexOrThrow("device_id"));
                fi.sid = c.getString(c.getColumnIndexOrThrow("sid"));
                fi.name = c.getString(c.getColumnIndexOrThrow("name"));
                fi.relpath = c.getString(c.getColumnIndexOrThrow("relpath"));
                fi.ext = c.getString(c.getColumnIndexOrThrow("ext"));
                String extension = c.getString(c.getColumnIndexOrThrow("extension"));
                // valueOf throws IllegalArgumentException if the stored name matches no current
                // constant, for example after a constant is renamed.
                fi.extension = (extension != null) ? FileExtensionType.valueOf(extension) : null;
                fi.upload_url = c.getString(c.getColumnIndexOrThrow("upload_url"));
                fi.uploadStatus = c.getInt(c.getColumnIndexOrThrow("status"));
                fi.progress = c.getInt(c.getColumnIndexOrThrow("progress"));
                fi.httpcode = c.getInt(c.getColumnIndexOrThrow("httpcode"));
                list.add(fi);
            }
        } finally {
            // Closing in finally frees the cursor even when a column lookup throws.
            c.close();
        }
        return list;
    }
}
