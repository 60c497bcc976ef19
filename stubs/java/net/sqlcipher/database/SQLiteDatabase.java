/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase. SQLCipher's served build
 * carries only Android-native libraries that the JVM cannot load, so this hands every call on
 * to the framework's android.database.sqlite.SQLiteDatabase. Encryption cannot be had here: the
 * password is taken and not used, and the files are plain SQLite.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {

    /** Stands for SQLCipher's cursor factory; only null is ever passed. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /** SQLCipher loads its native libraries here; the framework's SQLite needs none. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    public void rawExecSQL(String sql) {
        database.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    /** SQLCipher's query with typed arguments: numbers are bound as numbers, the rest as text. */
    public Cursor rawQuery(String sql, final Object[] args) {
        return database.rawQueryWithFactory(new android.database.sqlite.SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(android.database.sqlite.SQLiteDatabase db, android.database.sqlite.SQLiteCursorDriver driver,
                                    String editTable, android.database.sqlite.SQLiteQuery query) {
                for (int i = 0; i < args.length; i++) {
                    if (args[i] == null) {
                        query.bindNull(i + 1);
                    } else if (args[i] instanceof Number) {
                        // Every number is bound as a double here, where SQLCipher binds whole
                        // numbers as integers.
                        query.bindDouble(i + 1, ((Number) args[i]).doubleValue());
                    } else {
                        query.bindString(i + 1, args[i].toString());
                    }
                }
                return new android.database.sqlite.SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public void close() {
        database.close();
    }
}
