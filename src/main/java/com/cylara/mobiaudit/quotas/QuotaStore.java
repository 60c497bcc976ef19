/*
 * An SQLCipher database per profile that holds the quota data written by a server import, together
 * with the local quota matches and completions not yet synced. forProfile hands out one helper per
 * profile id. The database opens lazily on first use, keyed with the resources password from the
 * profile's Inbox. Writes can be grouped between beginTransaction and commitTransaction or
 * rollbackTransaction. finishImport must come after the new definitions and families are stored.
 */
package com.cylara.mobiaudit.quotas;

import android.content.Context;
import android.database.Cursor;

import com.cylara.mobiaudit.AuditApplication;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellStructure;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompTargetsDef;
import com.cylara.mobiaudit.quotas.remoteQuotas.CompletionTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.LocationGroupTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.ObjectsFullText;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaFamilie;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaSuspendedInstance;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTarget;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaTargetDefnition;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Encrypted per-profile store of the quotas the server sends (one table per section of
 * QuotasResponse) and of the matches and completions recorded on this device and not yet synced.
 */
public class QuotaStore extends SQLiteOpenHelper {

    /**
     * One helper per profile id, kept for the life of the process, so each profile's database is
     * opened once.
     */
    private static final HashMap<String, QuotaStore> stores = new HashMap<String, QuotaStore>();

    /**
     * onCreate runs these statements once, when the file is new. No table has a primary key, index
     * or constraint, so inserting a row twice stores it twice, and whole sections are replaced by
     * clearing a table before inserting again.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE sync_info (last_synced TEXT)",
            "CREATE TABLE quota_families (id INTEGER, client_id INTEGER, name TEXT)",
            "CREATE TABLE comp_targets_def (id INTEGER, client_id INTEGER, fam_id INTEGER, name TEXT)",
            "CREATE TABLE quota_definitions (id INTEGER, client_id INTEGER, hlq INTEGER, type TEXT)",
            "CREATE TABLE cell_structures (quota_id INTEGER, cell_id INTEGER, name TEXT, name_max TEXT, gr_idx INTEGER)",
            "CREATE TABLE cell_definitions (quota_id INTEGER, cell_id INTEGER, fam_id INTEGER, q_name TEXT, q_text TEXT,"
                    + " a_name TEXT, a_text TEXT, hor_idx INTEGER, ord_idx INTEGER)",
            "CREATE TABLE quota_targets_def (cell_id INTEGER, fam_id INTEGER, loc_id INTEGER, t_min INTEGER, t_max INTEGER)",
            "CREATE TABLE comp_targets (t_id INTEGER, loc_id INTEGER, target INTEGER, comp_o INTEGER, comp_me INTEGER,"
                    + " comp_me_proj INTEGER)",
            "CREATE TABLE quota_targets (cell_id INTEGER, fam_id INTEGER, loc_id INTEGER, cnt INTEGER)",
            "CREATE TABLE objects_full_text (proto_id INTEGER, lang TEXT, loc TEXT, q_name TEXT, q_text TEXT, a_name TEXT,"
                    + " a_text TEXT)",
            "CREATE TABLE suspended_targets (inst_id INTEGER, loc_id INTEGER, t_id INTEGER, comp_state TEXT)",
            "CREATE TABLE location_groups (idx INTEGER, loc_id INTEGER)",
            "CREATE TABLE location_groups_targets (idx INTEGER, t_id INTEGER, target INTEGER, comp INTEGER)",
            "CREATE TABLE quota_matches_not_synced (quota_table_id INTEGER, quota_family_id INTEGER, quota_value_id INTEGER,"
                    + " legacy_quota_matches_id TEXT, foreign_context TEXT)",
            "CREATE TABLE comp_targets_local (fam_id INTEGER, lqid INTEGER, cat TEXT, order_id TEXT)"
    };

    private final String profileId;
    private SQLiteDatabase database;

    /**
     * Opens nothing yet; the file opens on the first getWritableDatabase. Example: profile "p7"
     * gets the database file "p7quotas" at version 1.
     */
    public QuotaStore(Context context, String profileId) {
        // The file name is the profile id followed by "quotas".
        super(context, profileId + "quotas", null, 1);
        this.profileId = profileId;
    }

    /** The store of the profile, opened once per profile id. */
    public static synchronized QuotaStore forProfile(String profileId) {
        QuotaStore store = stores.get(profileId);
        if (store == null) {
            // Built on the application object as context, so the cached helper holds no activity.
            store = new QuotaStore(MobiAuditApplication.getInstance(), profileId);
            stores.put(profileId, store);
        }
        return store;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SCHEMA) {
            // Runs only for a new file. The version stays 1, so nothing here ever alters an
            // existing schema.
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Lazy, under the instance lock, so concurrent first calls open the database once. SQLCipher
     * is prepared before that first open.
     */
    private synchronized SQLiteDatabase db() {
        if (database == null) {
            AuditApplication.loadSqlCipher(MobiAuditApplication.getInstance());
            // The cipher key is the profile's resources password, as for the other profile stores.
            Inbox inbox = ProfileStore.getInstance().getInbox(profileId);
            // When the profile has no inbox, null is passed as the password.
            database = getWritableDatabase(inbox != null ? inbox.getDbPassResources() : null);
        }
        return database;
    }

    /** Runs a statement whose values are parameters. */
    public void exec(String sql, Object... args) {
        // Values bind as parameters, in the order of the question marks.
        db().execSQL(sql, args);
    }

    public Cursor query(String sql, String... args) {
        // The caller owns the returned Cursor and must close it.
        return db().rawQuery(sql, args);
    }

    private void insert(String table, String columns, Object... values) {
        // One placeholder per value. Example: three values give "INSERT INTO quota_families (id,
        // client_id, name) VALUES (?,?,?)". The column list must name as many columns as there are
        // values.
        StringBuilder marks = new StringBuilder("?");
        for (int i = 1; i < values.length; i++) {
            marks.append(",?");
        }
        exec("INSERT INTO " + table + " (" + columns + ") VALUES (" + marks + ")", values);
    }

    private void clear(String table) {
        // Called with no arguments, it removes every row of the table.
        exec("DELETE FROM " + table);
    }

    public void beginTransaction() {
        // Each begin needs exactly one matching commitTransaction or rollbackTransaction.
        db().beginTransaction();
    }

    public void commitTransaction() {
        // Marking success before endTransaction makes it commit. endTransaction alone, as in
        // rollbackTransaction, discards the changes.
        db().setTransactionSuccessful();
        db().endTransaction();
    }

    public void rollbackTransaction() {
        db().endTransaction();
    }

    /**
     * Drops the local matches and completions whose quota table or family the import removed.
     */
    public void finishImport() {
        // Example: a match with quota_table_id 12 is deleted when no stored definition has id 12.
        // Run before the new definitions are inserted, this would also remove rows of quotas still
        // in use.
        exec("DELETE FROM quota_matches_not_synced WHERE quota_table_id NOT IN (SELECT id FROM quota_definitions)");
        exec("DELETE FROM comp_targets_local WHERE fam_id NOT IN (SELECT id FROM quota_families)");
    }

    /** The server's mark of the last import, or null before the first. */
    public String getLastSynced() {
        // sync_info holds at most one row, because setLastSynced empties it before inserting.
        Cursor cursor = query("SELECT last_synced FROM sync_info");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void setLastSynced(String lastSynced) {
        clear("sync_info");
        // The value is the single bound parameter of the one placeholder.
        insert("sync_info", "last_synced", new Object[]{lastSynced});
    }

    /**
     * Every stored quota id, in the order the query yields them; an empty table gives an empty
     * list.
     */
    public List<Long> getQuotaDefinitionIds() {
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = query("SELECT id FROM quota_definitions");
        while (cursor.moveToNext()) {
            ids.add(cursor.getLong(0));
        }
        cursor.close();
        return ids;
    }

    public void deleteQuotaDefinition(long quotaId) {
        // Removes one quota's definition only. Its cell_structures and cell_definitions rows are
        // removed by the two methods below, keyed by the same quota id.
        exec("DELETE FROM quota_definitions WHERE id = ?", quotaId);
    }

    public void deleteCellStructures(long quotaId) {
        exec("DELETE FROM cell_structures WHERE quota_id = ?", quotaId);
    }

    public void deleteCellDefinitions(long quotaId) {
        exec("DELETE FROM cell_definitions WHERE quota_id = ?", quotaId);
    }

    public void insertQuotaDefinition(QuotaDefinition d) {
        // The type is stored as the text that String.valueOf gives for it.
        insert("quota_definitions", "id, client_id, hlq, type", d.id, d.clientId, d.hlq, String.valueOf(d.type));
    }

    public void insertCellStructure(long quotaId, CellStructure s) {
        // The quota id, and for cell definitions the cell id, come from the caller rather than
        // from the object.
        insert("cell_structures", "quota_id, cell_id, name, name_max, gr_idx", quotaId, s.cellId, s.name, s.nameMax,
                s.groupIndex);
    }

    public void insertCellDefinition(long quotaId, long cellId, CellDefinition d) {
        insert("cell_definitions", "quota_id, cell_id, fam_id, q_name, q_text, a_name, a_text, hor_idx, ord_idx",
                quotaId, cellId, d.familyId, d.questionName, d.questionText, d.answerName, d.answerText,
                d.horizontalIndex, d.orderIndex);
    }

    /**
     * Sections like this one are replaced by clearing the whole table and then inserting every row
     * the server sent.
     */
    public void clearQuotaFamilies() {
        clear("quota_families");
    }

    public void insertQuotaFamily(QuotaFamilie f) {
        insert("quota_families", "id, client_id, name", f.id, f.clientId, f.name);
    }

    public void clearCompTargetsDefs() {
        clear("comp_targets_def");
    }

    public void insertCompTargetsDef(CompTargetsDef d) {
        insert("comp_targets_def", "id, client_id, fam_id, name", d.id, d.clientId, d.familyId, d.name);
    }

    public void clearQuotaTargetDefs() {
        clear("quota_targets_def");
    }

    public void insertQuotaTargetDef(QuotaTargetDefnition d) {
        insert("quota_targets_def", "cell_id, fam_id, loc_id, t_min, t_max", d.cellId, d.familyId, d.locationId,
                d.targetMin, d.targetMax);
    }

    public void clearCompletionTargets() {
        clear("comp_targets");
    }

    public void insertCompletionTarget(CompletionTarget t) {
        // comp_o takes countCompletedOveral, comp_me takes countCompletedMe and comp_me_proj takes
        // countCompletedByMeProject.
        insert("comp_targets", "t_id, loc_id, target, comp_o, comp_me, comp_me_proj", t.targetId, t.locationId,
                t.target, t.countCompletedOveral, t.countCompletedMe, t.countCompletedByMeProject);
    }

    public void clearQuotaTargets() {
        clear("quota_targets");
    }

    public void insertQuotaTarget(QuotaTarget t) {
        insert("quota_targets", "cell_id, fam_id, loc_id, cnt", t.cellId, t.familyId, t.locationId, t.count);
    }

    public void clearObjectsFullText() {
        clear("objects_full_text");
    }

    public void insertObjectsFullText(ObjectsFullText t) {
        insert("objects_full_text", "proto_id, lang, loc, q_name, q_text, a_name, a_text", t.protoId, t.language,
                t.localization, t.qustionName, t.questionText, t.answerName, t.answerText);
    }

    public void clearSuspendedTargets() {
        clear("suspended_targets");
    }

    public void insertSuspendedTarget(QuotaSuspendedInstance i) {
        insert("suspended_targets", "inst_id, loc_id, t_id, comp_state", i.instanceId, i.mystLocationId, i.targetId,
                i.state);
    }

    public void clearLocationGroups() {
        clear("location_groups");
    }

    /**
     * Each location of a group is its own row, so a group of three locations takes three rows that
     * share one idx.
     */
    public void insertLocationGroupLocation(long idx, long locationId) {
        insert("location_groups", "idx, loc_id", idx, locationId);
    }

    public void clearLocationGroupTargets() {
        clear("location_groups_targets");
    }

    public void insertLocationGroupTarget(LocationGroupTarget t) {
        // A group's targets link to its locations through the same idx.
        insert("location_groups_targets", "idx, t_id, target, comp", t.idx, t.targetId, t.target, t.completes);
    }
}
