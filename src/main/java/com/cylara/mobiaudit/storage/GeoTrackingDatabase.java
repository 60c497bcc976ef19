/*
 * Opens a per-profile SQLCipher database that holds one tracking table of location records, and
 * wraps it in a TrackingStore. open loads SQLCipher before the helper opens the file with the
 * profile's geo tracking password. The file is named geo followed by the profile id, and the table
 * is created the first time the file is opened.
 */
package com.cylara.mobiaudit.storage;

import android.content.Context;

import com.cylara.mobiaudit.AuditApplication;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class GeoTrackingDatabase extends SQLiteOpenHelper {
    /**
     * Synchronized on the class so concurrent calls cannot open the file at the same moment;
     * callers must handle a null result when the profile has no password.
     */
    public static synchronized TrackingStore open(Context context, Profile profile) {
        // Without a geo tracking password no database is opened
        if (profile.getGeoTrackingDBPassword() == null) {
            return null;
        }

        AuditApplication.loadSqlCipher(context);

        SQLiteDatabase database =
                new GeoTrackingDatabase(context, profile.getId())
                        .getWritableDatabase(profile.getGeoTrackingDBPassword());

        return new TrackingStore(database);
    }

    public static void deleteDatabaseFile(String profileId) {
        MobiAuditApplication.getInstance().deleteDatabase(GeoTrackingDatabase.databaseFileName(profileId));
    }

    private static String databaseFileName(String profileId) {
        return "geo" + profileId;
    }

    public GeoTrackingDatabase(Context context, String profileId) {
        super(context, databaseFileName(profileId), null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The columns have no declared types, so SQLite keeps each value with the type it was
        // inserted as.
        sqLiteDatabase.execSQL("CREATE TABLE tracking ( time, type, lat, lon, accuracy, surveyid )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

}
