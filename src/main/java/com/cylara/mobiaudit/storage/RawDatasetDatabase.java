/*
 * Holds dataset tables for one profile in an encrypted SQLCipher file named after the profile id.
 * Static helpers build CREATE, INSERT and DROP statements from quoted names and values. Instances
 * only open the file: openReadableDatabase and openWritableDatabase load SQLCipher and then unlock
 * the file with the password from the profile's inbox. Each dataset table has every column twice,
 * plain and with the ___DM___ prefix, plus a mobiauditDatasetStatus column; version 2 adds that
 * status column to version-1 tables and fills it from their status column.
 */
package com.cylara.mobiaudit.storage;

import android.content.Context;
import android.database.Cursor;

import com.cylara.mobiaudit.AuditApplication;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.util.StringUtils;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class RawDatasetDatabase extends SQLiteOpenHelper {
    /**
     * Used to find the inbox whose resource password unlocks the file.
     */
    private final String profileId;

    /**
     * Also applied to column names, so a column id gets the copy ___DM___id.
     */
    public static String prefixTableName(String tableName) {
        return "___DM___" + tableName;
    }

    /**
     * Example: columns RecordID and Name with name t give CREATE TABLE "t" ( "RecordID" ,"Name"
     * ,"___DM___Name",mobiauditDatasetStatus); the prefix goes on the escaped name inside the
     * quotes.
     */
    public static void createTable(SQLiteDatabase database, String name, ArrayList<DatasetColumn> columnNames) {
        String query = "CREATE TABLE " + quoteIdentifier(name) + " ( ";

        for (int idx = 0, count = columnNames.size(); idx < count; ++idx) {
            if (idx != 0) {
                query += " ,";
            }

            query += quoteIdentifier(columnNames.get(idx).getName());
        }

        // Adds a prefixed copy of each column after the plain ones, except RecordID.
        for (int idx = 0, count = columnNames.size(); idx < count; ++idx) {
            if (!"RecordID".equals(columnNames.get(idx).getName())) {
                query += " ," + quotePrefixedIdentifier(columnNames.get(idx).getName());
            }
        }

        query += ",mobiauditDatasetStatus)";

        database.execSQL(query);
    }

    /**
     * The column list comes from columnNames, but the values come from dataRows one element each,
     * so dataRows is a single row whose length must match the columns. Strings are quoted with
     * doubled single quotes, and any other element is written as its text, so a number stays
     * numeric and JSONObject.NULL becomes null.
     */
    public static void insertRows(SQLiteDatabase database, String name, ArrayList<DatasetColumn> columnNames, JSONArray dataRows) throws JSONException {
        String query = "INSERT INTO " + quoteIdentifier(name) + " ( ";

        for (int idx = 0, count = columnNames.size(); idx < count; ++idx) {
            if (idx != 0) {
                query += " ,";
            }

            query += quoteIdentifier(columnNames.get(idx).getName());
        }

        query += " ) VALUES (";

        for (int idx = 0, count = dataRows.length(); idx < count; ++idx) {
            if (idx > 0) {
                query += ",";
            }

            final Object element = dataRows.get(idx);

            if (element instanceof String) {
                query += quoteValue((String) element);
            } else {
                query += element;
            }
        }

        query += " )";

        database.execSQL(query);
    }

    public static boolean tableExists(SQLiteDatabase database, String tableName) {
        // Matches any schema object with this name, not just tables, and returns true only for
        // exactly one match.
        Cursor cursor = database.rawQuery("SELECT * FROM sqlite_master WHERE name=?", new String[]{tableName});
        boolean exists = cursor.getCount() == 1;
        cursor.close();
        return exists;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only the step from version 1 to 2 is handled; the open helper calls this when the stored
        // version is below the 2 passed in the constructor.
        if (oldVersion == 1 && newVersion == 2) {
            try {
                ArrayList<String> tableNames = new ArrayList<>();
                // All names are read and the cursor is closed before any ALTER runs.
                Cursor names = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
                if (names.moveToFirst()) {
                    do {
                        tableNames.add(names.getString(0));
                    } while (names.moveToNext());
                }
                names.close();

                // All tables are changed in one transaction, so a table without a status column
                // fails the whole upgrade. The framework's android_metadata table is not a dataset.
                database.beginTransaction();
                try {
                    for (String tableName : tableNames) {
                        if (tableName.equals("android_metadata")) continue;
                        database.rawExecSQL("ALTER TABLE " + StringUtils.quote(escapeIdentifier(tableName)) + " ADD COLUMN mobiauditDatasetStatus");
                        database.rawExecSQL("UPDATE " + StringUtils.quote(escapeIdentifier(tableName)) + " SET mobiauditDatasetStatus=status");
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    /**
     * For profile p1, the file is p1rawDatasets.
     */
    private static String databaseFileName(String profileId) {
        return profileId + "rawDatasets";
    }

    public static void deleteDatabaseFile(String profileId) {
        MobiAuditApplication.getInstance().deleteDatabase(databaseFileName(profileId));
    }

    public static void dropTable(SQLiteDatabase database, String tableName) {
        database.execSQL("DROP TABLE " + quoteIdentifier(tableName));
    }

    /**
     * Looked up on each open, so the inbox for profileId must exist by then.
     */
    private String getDbPassword() {
        Inbox inbox = ProfileStore.getInstance().getInbox(profileId);
        return inbox.getDbPassResources();
    }

    private static String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
    private String escapeIdentifier(String identifier) {
        return identifier.replace("\"", "\"\"");
    }

    /**
     * Runs before each getReadableDatabase or getWritableDatabase call, so SQLCipher is loaded
     * before the file is touched.
     */
    private void initialize() {
        AuditApplication.loadSqlCipher(MobiAuditApplication.getInstance());
    }

    private static String quotePrefixedIdentifier(String identifier) {
        return "\"" +
                prefixTableName(identifier.replace("\"", "\"\"")) +
                "\"";
    }

    private static String quoteValue(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    public RawDatasetDatabase(Context context, String profileId) {
        // Version 2 makes an existing version-1 file go through onUpgrade when it is first opened.
        super(context, databaseFileName(profileId), null, 2);
        this.profileId = profileId;
    }

    public SQLiteDatabase openReadableDatabase() {
        initialize();

        return getReadableDatabase(getDbPassword());
    }

    public SQLiteDatabase openWritableDatabase() {
        initialize();

        return getWritableDatabase(getDbPassword());
    }
}
