/*
 * Stores image cache rows in an SQLite table named infos, looked up by the text column v1. Album
 * opens it with the name album_cache and version 1, then calls setCache to insert or update a row
 * and getCache to read one back. Each call opens the database and closes it before returning.
 */
package org.cocos2dx.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlbumCacheData extends SQLiteOpenHelper {
    public static final String TABLE_NAME = "infos";
    public static final String[] COLUMNS = {"v1", "v2", "v3", "v4", "v5"};

    public AlbumCacheData(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // v3 and v5 are integer columns; Album stores a file length in v3.
        db.execSQL("create table " + TABLE_NAME + "(id integer primary key autoincrement, v1 text, v2 text, v3 integer, v4 text, v5 integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void setCache(ContentValues cv) {
        final String key = cv.getAsString(COLUMNS[0]);
        SQLiteDatabase db = getWritableDatabase();
        final Cursor cusor = query(db, key);
        // An existing row with this v1 means the values are updated in place, so repeated calls
        // for one key do not add rows.
        boolean isExists = cusor.moveToNext();
        cusor.close();
        if (isExists) {
            db.update(TABLE_NAME, cv, COLUMNS[0] + "=?", new String[]{key});
        } else {
            db.insert(TABLE_NAME, null, cv);
        }
        db.close();
    }

    public ContentValues getCache(String key) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = query(db, key);
        ContentValues cache = null;
        // Only the first matching row is returned; id is not copied, and the values come back
        // under the same column names that Album reads.
        if (cursor.moveToNext()) {
            cache = new ContentValues();
            cache.put(COLUMNS[0], cursor.getString(cursor.getColumnIndex(COLUMNS[0])));
            cache.put(COLUMNS[1], cursor.getString(cursor.getColumnIndex(COLUMNS[1])));
            cache.put(COLUMNS[2], cursor.getInt(cursor.getColumnIndex(COLUMNS[2])));
            cache.put(COLUMNS[3], cursor.getString(cursor.getColumnIndex(COLUMNS[3])));
            cache.put(COLUMNS[4], cursor.getInt(cursor.getColumnIndex(COLUMNS[4])));
        }
        cursor.close();
        db.close();
        return cache;
    }

    private Cursor query(SQLiteDatabase db, String key) {
        // Selects the five value columns of rows whose v1 equals key, with key bound as a
        // parameter rather than placed in the SQL text.
        return db.query(TABLE_NAME, COLUMNS, COLUMNS[0] + "=?", new String[]{key}, null, null, null);
    }
}
