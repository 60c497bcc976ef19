/*
 * Writes location entries into the tracking table of the geo tracking database and closes that
 * database when done. Each logLocation call inserts one row stamped with the current time. Null
 * arguments leave their columns out of the insert, so SQLite stores NULL there.
 */
package com.cylara.mobiaudit.storage;

import android.content.ContentValues;
import android.location.Location;
import android.util.Log;

import com.cylara.mobiaudit.util.DateUtil;

import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

public class TrackingStore {
    private final SQLiteDatabase database;

    public TrackingStore(SQLiteDatabase database) {
        this.database = database;
    }

    public void close() {
        database.close();
    }

    public void logLocation(Location location, String type, String questionnaireId) {
        ContentValues values = new ContentValues();
        if (type != null) {
            values.put("type", type);
        }

        // The time comes from the device clock at the moment of the call, not from the location
        // fix.
        values.put("time", DateUtil.formatTimestamp(new Date()));

        if (location != null) {
            values.put("lat", location.getLatitude());
            values.put("lon", location.getLongitude());
            values.put("accuracy", location.getAccuracy());
        }

        if (questionnaireId != null) {
            values.put("surveyid", questionnaireId);
        }

        Log.d("", "GT: location loged: " + values.toString());

        database.insert("tracking", null, values);
    }

}
