/*
 * Creates a version-1 "p1rawDatasets" database with a "stores" table through the framework's
 * SQLite. It then opens the database through RawDatasetDatabase for "p1" and expects the upgrade
 * to give the table a mobiauditDatasetStatus column that carries the old status value of 1.
 */
package com.cylara.mobiaudit.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RawDatasetDatabaseTest {

    @Test
    public void aVersionOneDatabaseIsUpgradedWhenItOpens() {
        Context context = RuntimeEnvironment.getApplication();
        android.database.sqlite.SQLiteDatabase old = context.openOrCreateDatabase("p1rawDatasets", 0, null);
        old.execSQL("CREATE TABLE \"stores\" (\"City\", status)");
        old.execSQL("INSERT INTO \"stores\" VALUES ('Springfield', 1)");
        // Version 1 written here is what makes the helper run its upgrade on the next open.
        old.setVersion(1);
        old.close();

        // The empty password is passed to the SQLCipher-style helper.
        SQLiteDatabase database = new RawDatasetDatabase(context, "p1").getWritableDatabase("");
        Cursor cursor = database.rawQuery("SELECT mobiauditDatasetStatus FROM \"stores\"", new String[0]);
        assertTrue(cursor.moveToFirst());
        assertEquals(1, cursor.getInt(0));
        cursor.close();
        database.close();
    }
}
