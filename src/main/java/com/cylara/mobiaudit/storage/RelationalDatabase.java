/*
 * Keeps plain relational tables for one profile in an encrypted SQLCipher file named with the
 * profile id followed by reldata. The file stays at schema version 1, and the helper itself
 * creates no tables. Static helpers create, fill, check and drop tables using quoted names and
 * values. The open methods load SQLCipher and unlock the file with the password from the profile's
 * inbox.
 */
package com.cylara.mobiaudit.storage;

import android.content.Context;
import android.database.Cursor;

import com.cylara.mobiaudit.AuditApplication;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileStore;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class RelationalDatabase extends SQLiteOpenHelper {
    private final String profileId;

    public RelationalDatabase(Context context, String profileId) {
        super(context, databaseFileName(profileId), null, 1);
        this.profileId = profileId;
    }

    public static void deleteDatabaseFile(String profileId) {
        MobiAuditApplication.getInstance().deleteDatabase(RelationalDatabase.databaseFileName(profileId));
    }

    /**
     * Example: name t with columns a and b"c gives CREATE TABLE "t" ( "a" ,"b""c" ); the columns
     * have no declared types.
     */
    public static void createTable(SQLiteDatabase database, String name, ArrayList<String> columnNames) {
        String query = "CREATE TABLE " + quoteIdentifier(name) + " ( ";

        for (int idx = 0, count = columnNames.size(); idx < count; ++idx) {
            if (idx > 0) {
                query += " ,";
            }

            query += quoteIdentifier(columnNames.get(idx));
        }

        query += " )";

        database.execSQL(query);
    }

    /**
     * There is no column list, so dataRows is one row whose elements must match the table's
     * columns in creation order; for example, ["x", 2, null] gives VALUES ('x',2,null ), since
     * JSONObject.NULL prints as null.
     */
    public static void insertRows(SQLiteDatabase database, String name, JSONArray dataRows) throws JSONException {
        String query = "INSERT INTO " + quoteIdentifier(name) + " VALUES (";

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
        // True only when exactly one schema object of any kind has this name.
        Cursor cursor = database.rawQuery("SELECT * FROM sqlite_master WHERE name=?", new String[]{tableName});
        boolean exists = cursor.getCount() == 1;
        cursor.close();
        return exists;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    private static String databaseFileName(String profileId) {
        return profileId + "reldata";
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

    private static String quoteValue(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Called first by both open methods, so SQLCipher is loaded before the file is opened.
     */
    private void initialize() {
        AuditApplication.loadSqlCipher(MobiAuditApplication.getInstance());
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
