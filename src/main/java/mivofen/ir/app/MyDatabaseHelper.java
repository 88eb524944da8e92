/*
 * Stores string values under string keys in a single SQLite table, with the key as primary key.
 * Saving a key again replaces its row. Loading returns "" for a missing key and null when any
 * database error occurs, so callers can tell the two apart. Each call opens and closes the
 * database itself.
 */
package mivofen.ir.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "my_database";
    private static final String TABLE_NAME = "user_storage";
    private static final String COLUMN_KEY = "name";
    private static final String COLUMN_VALUE = "value";

    public MyDatabaseHelper(Context context) {
        // Schema version 1; raising it runs onUpgrade, which drops the table and every stored
        // value.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_KEY + " TEXT PRIMARY KEY," +
                    COLUMN_VALUE + " TEXT)";
            db.execSQL(CREATE_TABLE);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        } catch (Exception ignored) {

        }
    }

    public void saveToSQLite(String key, String value) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_KEY, key);
            values.put(COLUMN_VALUE, value);
            // CONFLICT_REPLACE deletes any row with the same key before inserting, which makes
            // this an upsert.
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception ignored) {

        }
    }

    public String loadFromSQLite(String key) {
        try {
            SQLiteDatabase db = getReadableDatabase();
            String[] columns = {COLUMN_VALUE};
            String selection = COLUMN_KEY + " = ?";
            String[] selectionArgs = {key};
            Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
            String result = "";

            // No matching row leaves result as "", because moveToFirst returns false on an empty
            // cursor.
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VALUE));
            }

            cursor.close();
            db.close();

            return result;
        } catch (Exception ignored) {
            // Null here means the query failed, unlike "" which means the key was absent.
            return null;
        }
    }
}
