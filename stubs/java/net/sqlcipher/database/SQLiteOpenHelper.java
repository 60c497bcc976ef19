/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper (see SQLiteDatabase here):
 * it opens the file through the framework's SQLiteOpenHelper. The password is taken and not
 * used, since encryption cannot be had here.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        // The factory argument is dropped and null goes to the framework helper, whereas
        // SQLCipher's helper hands its factory on to the database it opens.
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return wrap(helper.getWritableDatabase());
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return wrap(helper.getReadableDatabase());
    }

    public synchronized void close() {
        helper.close();
    }

    private static SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        return new SQLiteDatabase(db);
    }
}
