package com.cylara.mobiaudit.quotas;

import android.database.Cursor;

import com.cylara.mobiaudit.quotas.remoteQuotas.CellDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.CellStructure;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaDefinition;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaReportProgress;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaReportResult;
import com.cylara.mobiaudit.quotas.remoteQuotas.QuotaReportTargets;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The quota answers of QuotasContentProvider, computed from the profile's QuotaStore. Each method
 * takes the profile id first (the provider's selection) and answers JSON, or null when there is
 * nothing to answer. The provider's "countryId" is the location (sample point) id the targets are
 * kept under.
 *
 * A cell's status: "none" without targets; "closed" once its completes reach the maximum; "reached"
 * once they reach the minimum (without a maximum a cell stays "reached"); otherwise "open".
 * Completes are the server's counts plus, unless left out, the matches this device recorded and
 * has not synced yet.
 */
public class QuotasRepository {

    private static final Gson gson = new Gson();

    /** One cell's targets, completes and status, as the survey and report pages read them. */
    static class CellStatus {
        /**
         * These field names are the JSON keys the pages read.
         */
        long cell_id;
        String name;
        String text;
        long t_min;
        Long t_max;
        long completed;
        long completedMobi;
        String status;
        Boolean matched;
    }

    public QuotasRepository() {
    }

    /**
     * A null becomes an empty argument. The "?n = ''" tests in the queries below read that as
     * "any", so a null family, location or locale widens the query rather than matching nothing.
     */
    private static String arg(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String[] args(Object... values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = arg(values[i]);
        }
        return strings;
    }

    /** The first column of the first row, or null. */
    private static String value(QuotaStore store, String sql, Object... values) {
        Cursor cursor = store.query(sql, args(values));
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static long count(QuotaStore store, String sql, Object... values) {
        String count = value(store, sql, values);
        // No row counts as 0.
        return count == null ? 0 : Long.parseLong(count);
    }

    /** Every row as an object keyed by column name. */
    private static JsonArray rows(QuotaStore store, String sql, Object... values) {
        JsonArray rows = new JsonArray();
        Cursor cursor = store.query(sql, args(values));
        while (cursor.moveToNext()) {
            JsonObject row = new JsonObject();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // NULL columns are left out of the row object. Integers become JSON numbers and
                // other values become strings.
                int type = cursor.getType(i);
                if (type == Cursor.FIELD_TYPE_INTEGER) {
                    row.addProperty(cursor.getColumnName(i), cursor.getLong(i));
                } else if (type != Cursor.FIELD_TYPE_NULL) {
                    row.addProperty(cursor.getColumnName(i), cursor.getString(i));
                }
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /**
     * Any cell without targets is "none", whatever its completes. For example, with min 10 and max
     * 12: 12 completes give "closed", 10 or 11 give "reached", and 9 gives "open". "closed" is
     * tested before "reached", so a maximum at or below the minimum closes the cell before it
     * could read "reached".
     */
    static String status(long completed, long targets, long min, Long max) {
        if (targets == 0) {
            return "none";
        }
        if (max != null && completed >= max) {
            return "closed";
        }
        return completed >= min ? "reached" : "open";
    }

    /** A null family or location counts every family or location. */
    private static CellStatus cellStatus(QuotaStore store, long tableId, long cellId, Long familyId, Long locationId,
                                         boolean withLocal) {
        CellStatus cell = new CellStatus();
        cell.cell_id = cellId;
        // The plain "?" is parameter 1, and ?2 and ?3 are each reused, so three arguments cover
        // five places. The maximum is a sum only when every target row has one. For example,
        // maxima 5 and NULL give COUNT(t_max) 1 against COUNT(*) 2, so there is no maximum and the
        // cell can never be "closed".
        Cursor cursor = store.query("SELECT COUNT(*), IFNULL(SUM(t_min), 0), CASE WHEN COUNT(t_max) = COUNT(*)"
                        + " THEN SUM(t_max) END FROM quota_targets_def WHERE cell_id = ? AND (?2 = '' OR fam_id = ?2)"
                        + " AND (?3 = '' OR loc_id = ?3)", args(cellId, familyId, locationId));
        // An aggregate without GROUP BY always yields exactly one row, even with no matching
        // targets.
        cursor.moveToFirst();
        long targets = cursor.getLong(0);
        cell.t_min = cursor.getLong(1);
        cell.t_max = cursor.isNull(2) ? null : cursor.getLong(2);
        cursor.close();
        cell.completed = count(store, "SELECT IFNULL(SUM(cnt), 0) FROM quota_targets WHERE cell_id = ?"
                + " AND (?2 = '' OR fam_id = ?2) AND (?3 = '' OR loc_id = ?3)", cellId, familyId, locationId);
        // Local matches are narrowed by table, cell and family only. The location is not among the
        // conditions, so they count toward the cell at every location.
        cell.completedMobi = withLocal ? count(store, "SELECT COUNT(*) FROM quota_matches_not_synced"
                + " WHERE quota_table_id = ? AND quota_value_id = ? AND (?3 = '' OR quota_family_id = ?3)",
                tableId, cellId, familyId) : 0;
        cell.status = status(cell.completed + cell.completedMobi, targets, cell.t_min, cell.t_max);
        return cell;
    }

    /** The quota table with its cells, the texts in the given locale where the store has them. */
    private static QuotaDefinition definition(QuotaStore store, long tableId, Long localeId) {
        Cursor cursor = store.query("SELECT client_id, hlq, type FROM quota_definitions WHERE id = ?", args(tableId));
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        QuotaDefinition definition = new QuotaDefinition();
        definition.id = tableId;
        definition.clientId = cursor.getLong(0);
        // hlq is stored as an integer, and any non-zero value means a high-level table.
        definition.hlq = cursor.getLong(1) != 0;
        // Only the first character of the stored type is kept.
        definition.type = cursor.getString(2).charAt(0);
        cursor.close();
        definition.cellStructures = new ArrayList<CellStructure>();
        // This order of cells, by group index then cell id, is the order the pages receive.
        cursor = store.query("SELECT cell_id, name, name_max, gr_idx FROM cell_structures WHERE quota_id = ?"
                + " ORDER BY gr_idx, cell_id", args(tableId));
        while (cursor.moveToNext()) {
            CellStructure cell = new CellStructure();
            cell.cellId = cursor.getLong(0);
            cell.name = cursor.getString(1);
            cell.nameMax = cursor.getString(2);
            cell.groupIndex = cursor.getLong(3);
            cell.cellDefinitions = cellDefinitions(store, tableId, cell.cellId, localeId);
            definition.cellStructures.add(cell);
        }
        cursor.close();
        return definition;
    }

    private static List<CellDefinition> cellDefinitions(QuotaStore store, long tableId, long cellId, Long localeId) {
        List<CellDefinition> definitions = new ArrayList<CellDefinition>();
        // Each text falls back to the definition's own when the store has none for that locale. If
        // several localized rows match, LIMIT 1 takes one of them.
        Cursor cursor = store.query("SELECT fam_id, q_name, IFNULL((SELECT q_text FROM objects_full_text o WHERE o.loc = ?1"
                + " AND o.q_name = d.q_name LIMIT 1), q_text), a_name, IFNULL((SELECT a_text FROM objects_full_text o"
                + " WHERE o.loc = ?1 AND o.q_name = d.q_name AND o.a_name = d.a_name LIMIT 1), a_text), hor_idx, ord_idx"
                + " FROM cell_definitions d WHERE quota_id = ?2 AND cell_id = ?3 ORDER BY hor_idx, ord_idx",
                args(localeId, tableId, cellId));
        while (cursor.moveToNext()) {
            CellDefinition d = new CellDefinition();
            d.familyId = cursor.getLong(0);
            d.questionName = cursor.getString(1);
            d.questionText = cursor.getString(2);
            d.answerName = cursor.getString(3);
            d.answerText = cursor.getString(4);
            d.horizontalIndex = cursor.getLong(5);
            d.orderIndex = cursor.getLong(6);
            definitions.add(d);
        }
        cursor.close();
        return definitions;
    }

    /**
     * Completion progress of the family (null: every family) at the location; for a high-level
     * quota table also the target and completes of the location's group.
     */
    private static List<QuotaReportProgress> progress(QuotaStore store, long locationId, Long familyId, boolean withLocal,
                                                      QuotaDefinition table) {
        List<QuotaReportProgress> progress = new ArrayList<QuotaReportProgress>();
        // The LEFT JOIN keeps a target whose family is not in quota_families; its family name is
        // then null.
        Cursor cursor = store.query("SELECT f.name, t.target, t.comp_o, t.comp_me, t.comp_me_proj, d.fam_id, d.id"
                + " FROM comp_targets t JOIN comp_targets_def d ON d.id = t.t_id LEFT JOIN quota_families f ON f.id = d.fam_id"
                + " WHERE t.loc_id = ?1 AND (?2 = '' OR d.fam_id = ?2) ORDER BY d.id", args(locationId, familyId));
        while (cursor.moveToNext()) {
            QuotaReportProgress p = new QuotaReportProgress();
            p.family = cursor.getString(0);
            p.target = cursor.getLong(1);
            p.comp_sp = cursor.getLong(2);
            p.comp_by_you = cursor.getLong(3);
            p.comp_by_you_proj = cursor.getLong(4);
            if (withLocal) {
                // Local completes are matched by family and location (lqid), not by target row.
                p.completedMobi = count(store, "SELECT COUNT(*) FROM comp_targets_local WHERE fam_id = ? AND lqid = ?",
                        cursor.getLong(5), locationId);
            }
            // Suspended completes are matched by target row and location.
            p.completedMobiSuspened = count(store, "SELECT COUNT(*) FROM suspended_targets WHERE t_id = ? AND loc_id = ?",
                    cursor.getLong(6), locationId);
            if (table != null && table.hlq) {
                // SUM over no rows is NULL. That case leaves hlTarget and hlCompletes unset,
                // rather than zero.
                Cursor group = store.query("SELECT SUM(g.target), SUM(g.comp) FROM location_groups_targets g"
                        + " JOIN location_groups l ON l.idx = g.idx WHERE g.t_id = ? AND l.loc_id = ?", args(table.id, locationId));
                if (group.moveToFirst() && !group.isNull(0)) {
                    p.hlTarget = group.getLong(0);
                    p.hlCompletes = group.getLong(1);
                }
                group.close();
            }
            progress.add(p);
        }
        cursor.close();
        return progress;
    }

    private static Long familyOrAll(String familyKey) {
        // Only plain digits select a family. For example, "12" gives 12, while "", "all" or "-1"
        // give null, meaning every family.
        return familyKey == null || !familyKey.matches("\\d+") ? null : Long.valueOf(familyKey);
    }

    public String getVersion(String profileId) {
        return QuotaStore.forProfile(profileId).getLastSynced();
    }

    /**
     * The quota report of the location: one result per quota table with targets there, for the
     * family (a blank or non-numeric key: every family).
     */
    public String getReportData(String profileId, long locationId, String familyKey, Long localeId) {
        QuotaStore store = QuotaStore.forProfile(profileId);
        Long familyId = familyOrAll(familyKey);
        List<QuotaReportResult> results = new ArrayList<QuotaReportResult>();
        // Only tables with targets defined at the location (and for the family, if one is given)
        // are reported.
        Cursor cursor = store.query("SELECT DISTINCT s.quota_id FROM cell_structures s JOIN quota_targets_def t"
                + " ON t.cell_id = s.cell_id WHERE t.loc_id = ?1 AND (?2 = '' OR t.fam_id = ?2) ORDER BY s.quota_id",
                args(locationId, familyId));
        while (cursor.moveToNext()) {
            QuotaDefinition table = definition(store, cursor.getLong(0), localeId);
            QuotaReportResult result = new QuotaReportResult();
            result.typeId = String.valueOf(table.type);
            result.sp_id = String.valueOf(locationId);
            result.project = String.valueOf(table.clientId);
            result.ihl = table.hlq;
            result.structure = table.cellStructures;
            result.targets = new ArrayList<QuotaReportTargets>();
            for (CellStructure cell : table.cellStructures) {
                CellStatus status = cellStatus(store, table.id, cell.cellId, familyId, locationId, true);
                QuotaReportTargets target = new QuotaReportTargets();
                target.cell_id = cell.cellId;
                target.t_min = status.t_min;
                target.t_max = status.t_max;
                target.completed = status.completed;
                target.completedMobi = status.completedMobi;
                result.targets.add(target);
            }
            result.progress = progress(store, locationId, familyId, true, table);
            results.add(result);
        }
        cursor.close();
        return gson.toJson(results);
    }

    /** Records (or, unchecked, removes) the completion of an order for a family at a location. */
    public void addToComplitionTargetsLocal(String profileId, String familyId, String lqid, String cat, String orderId,
                                            boolean uncheck) {
        QuotaStore store = QuotaStore.forProfile(profileId);
        // Delete-then-insert keeps one row per family, location and order. Checking twice does not
        // count twice, and unchecking leaves none.
        store.exec("DELETE FROM comp_targets_local WHERE fam_id = ? AND lqid = ? AND order_id = ?", familyId, lqid, orderId);
        if (!uncheck) {
            store.exec("INSERT INTO comp_targets_local (fam_id, lqid, cat, order_id) VALUES (?, ?, ?, ?)",
                    familyId, lqid, cat, orderId);
        }
    }

    /** The quota table as the survey saves its matches: the server's shape, texts localized. */
    public String getStructureForSave(String profileId, long quotaTableId, Long localeId) {
        QuotaDefinition table = definition(QuotaStore.forProfile(profileId), quotaTableId, localeId);
        return table == null ? null : gson.toJson(table);
    }

    /**
     * Records that the survey (foreign context) falls into the cell (value) of the table, in place
     * of its earlier cell there; with value false removes that match.
     */
    public void addToQuotaMatchesNotSynced(String profileId, String quotaTableId, String quotaFamilyId, String quotaValueId,
                                           String legacyQuotaMatchesId, boolean value, String foreignContext) {
        QuotaStore store = QuotaStore.forProfile(profileId);
        if (value) {
            // A survey holds at most one match per table and family, so its earlier cell is
            // removed before the new one is recorded.
            store.exec("DELETE FROM quota_matches_not_synced WHERE quota_table_id = ? AND quota_family_id = ?"
                    + " AND foreign_context = ?", quotaTableId, quotaFamilyId, foreignContext);
            store.exec("INSERT INTO quota_matches_not_synced (quota_table_id, quota_family_id, quota_value_id,"
                            + " legacy_quota_matches_id, foreign_context) VALUES (?, ?, ?, ?, ?)",
                    quotaTableId, quotaFamilyId, quotaValueId, legacyQuotaMatchesId, foreignContext);
        } else {
            // The match is removed only while it still points to this cell. A survey already moved
            // to another cell keeps that match.
            store.exec("DELETE FROM quota_matches_not_synced WHERE quota_table_id = ? AND quota_family_id = ?"
                    + " AND foreign_context = ? AND quota_value_id = ?", quotaTableId, quotaFamilyId, foreignContext, quotaValueId);
        }
    }

    /** The quota tables whose cells ask the question, with its text in the locale. */
    public String getQuotaTables(String profileId, String questionName, Long localeId) {
        // GROUP BY gives one row per table even when several of its cells ask the question. The
        // question text then comes from one of those rows.
        return rows(QuotaStore.forProfile(profileId), "SELECT q.id, q.type, q.hlq, IFNULL((SELECT q_text FROM"
                + " objects_full_text o WHERE o.loc = ?2 AND o.q_name = d.q_name LIMIT 1), d.q_text) AS q_text"
                + " FROM quota_definitions q JOIN cell_definitions d ON d.quota_id = q.id WHERE d.q_name = ?1"
                + " GROUP BY q.id ORDER BY q.id", questionName, localeId).toString();
    }

    /** The answers of the question within the quota table, each with its cell. */
    public String getQuotaTable(String profileId, String questionName, Long localeId, long parentQuotaTableId) {
        // Parameter ?3 is the table; the answers come in their order index.
        return rows(QuotaStore.forProfile(profileId), "SELECT d.cell_id, s.name, d.a_name, IFNULL((SELECT a_text FROM"
                + " objects_full_text o WHERE o.loc = ?2 AND o.q_name = d.q_name AND o.a_name = d.a_name LIMIT 1), d.a_text)"
                + " AS a_text, d.hor_idx, d.ord_idx FROM cell_definitions d JOIN cell_structures s ON s.quota_id = d.quota_id"
                + " AND s.cell_id = d.cell_id WHERE d.q_name = ?1 AND d.quota_id = ?3 ORDER BY d.ord_idx",
                questionName, localeId, parentQuotaTableId).toString();
    }

    /** The families with quota or completion targets at the location. */
    public String getFamilies(String profileId, long countryId) {
        // ?1 is bound once and used in both subqueries.
        return rows(QuotaStore.forProfile(profileId), "SELECT id, name FROM quota_families WHERE id IN (SELECT fam_id FROM"
                + " quota_targets_def WHERE loc_id = ?1) OR id IN (SELECT d.fam_id FROM comp_targets_def d JOIN comp_targets t"
                + " ON t.t_id = d.id WHERE t.loc_id = ?1) ORDER BY name", countryId).toString();
    }

    /** The cell named catName, or (null) the cell the survey currently matches in the table. */
    public String getQuotaCell(String profileId, long quotaTableId, long quotaFamilyId, String foreignContext, String catName) {
        QuotaStore store = QuotaStore.forProfile(profileId);
        if (catName != null) {
            // A name takes precedence, and foreignContext is then not used.
            return value(store, "SELECT cell_id FROM cell_structures WHERE quota_id = ? AND name = ?", quotaTableId, catName);
        }
        return value(store, "SELECT quota_value_id FROM quota_matches_not_synced WHERE quota_table_id = ?"
                + " AND quota_family_id = ? AND foreign_context = ?", quotaTableId, quotaFamilyId, foreignContext);
    }

    /** The status of the cell (by id or name) over every family and location. */
    public String getQuotaCellStatus(String profileId, String cellIdentifier, long quotaTableId) {
        QuotaStore store = QuotaStore.forProfile(profileId);
        // The identifier is tried both as id and as name, and the first matching cell is taken.
        String cellId = value(store, "SELECT cell_id FROM cell_structures WHERE quota_id = ?1 AND (cell_id = ?2 OR name = ?2)",
                quotaTableId, cellIdentifier);
        return cellId == null ? null
                : gson.toJson(cellStatus(store, quotaTableId, Long.parseLong(cellId), null, null, true));
    }

    /** The status of each cell of the table for the family at the location; matched marks the survey's cell. */
    public String getQuotaStatus(String profileId, long quotaTableId, long quotaFamilyId, long countryId, Long localeId,
                                 String foreignContext) {
        QuotaStore store = QuotaStore.forProfile(profileId);
        QuotaDefinition table = definition(store, quotaTableId, localeId);
        if (table == null) {
            return null;
        }
        // Without a survey, no cell is marked as matched. The match is compared as text with each
        // cell id.
        String matched = foreignContext == null ? null
                : getQuotaCell(profileId, quotaTableId, quotaFamilyId, foreignContext, null);
        List<CellStatus> cells = new ArrayList<CellStatus>();
        for (CellStructure structure : table.cellStructures) {
            CellStatus cell = cellStatus(store, quotaTableId, structure.cellId, quotaFamilyId, countryId, true);
            cell.name = structure.name;
            StringBuilder text = new StringBuilder();
            for (CellDefinition definition : structure.cellDefinitions) {
                // Answer texts are joined in definition order. For example, "Male" and "18-24"
                // give "Male / 18-24".
                text.append(text.length() > 0 ? " / " : "").append(definition.answerText);
            }
            cell.text = text.toString();
            cell.matched = String.valueOf(structure.cellId).equals(matched);
            cells.add(cell);
        }
        return gson.toJson(cells);
    }

    /**
     * The table at the location as a whole: summed minimum and completes, "closed" when every
     * cell with targets is closed, "reached" when each has reached its minimum, "none" without
     * targets, else "open". valueUncheck leaves the local matches out.
     */
    public String getSamplePointStatus(String profileId, long countryId, long quotaTableId, long quotaFamilyId,
                                       boolean valueUncheck) {
        QuotaStore store = QuotaStore.forProfile(profileId);
        JsonObject result = new JsonObject();
        long target = 0, completed = 0, withTargets = 0, closed = 0, reached = 0;
        Cursor cursor = store.query("SELECT cell_id FROM cell_structures WHERE quota_id = ?", args(quotaTableId));
        while (cursor.moveToNext()) {
            CellStatus cell = cellStatus(store, quotaTableId, cursor.getLong(0), quotaFamilyId, countryId, !valueUncheck);
            // The summed target is the cells' minimums, not their maximums.
            target += cell.t_min;
            completed += cell.completed + cell.completedMobi;
            withTargets += "none".equals(cell.status) ? 0 : 1;
            closed += "closed".equals(cell.status) ? 1 : 0;
            reached += "reached".equals(cell.status) ? 1 : 0;
        }
        cursor.close();
        result.addProperty("target", target);
        result.addProperty("completed", completed);
        // Only cells with targets count. With 3 such cells, 3 closed give "closed", while 1 closed
        // and 2 reached give "reached". 2 closed and 1 open give "open".
        result.addProperty("status", withTargets == 0 ? "none" : closed == withTargets ? "closed"
                : closed + reached == withTargets ? "reached" : "open");
        return result.toString();
    }

    /** The quota table and the family's completion progress at the location. */
    public String getQuotaCompleteDefinitionAndProgress(String profileId, long countryId, long quotaTableId,
                                                        long quotaFamilyId, boolean valueUncheck) {
        QuotaStore store = QuotaStore.forProfile(profileId);
        // No locale is given here. If the table is missing, the definition is JSON null and
        // progress has no group figures.
        QuotaDefinition table = definition(store, quotaTableId, null);
        JsonObject result = new JsonObject();
        result.add("definition", gson.toJsonTree(table));
        result.add("progress", gson.toJsonTree(progress(store, countryId, quotaFamilyId, !valueUncheck, table)));
        return result.toString();
    }

    /** The table's id, type and whether it is a high-level (location group) quota. */
    public String getQuotaLevel(String profileId, long quotaTableId) {
        JsonArray rows = rows(QuotaStore.forProfile(profileId), "SELECT id, type, hlq FROM quota_definitions WHERE id = ?",
                quotaTableId);
        return rows.size() == 0 ? null : rows.get(0).toString();
    }

    /**
     * The high-level table's target and completes in the location group (parent), the local
     * matches included; unless unconditional, only when the location belongs to that group.
     */
    public String getUpperLevelStatus(String profileId, long countryId, long parentId, long quotaTableId,
                                      boolean unconditional) {
        QuotaStore store = QuotaStore.forProfile(profileId);
        // The parent is the group index, and membership is a row pairing it with the location.
        if (!unconditional && count(store, "SELECT COUNT(*) FROM location_groups WHERE idx = ? AND loc_id = ?",
                parentId, countryId) == 0) {
            return null;
        }
        Cursor cursor = store.query("SELECT COUNT(*), IFNULL(SUM(target), 0), IFNULL(SUM(comp), 0) FROM location_groups_targets"
                + " WHERE idx = ? AND t_id = ?", args(parentId, quotaTableId));
        cursor.moveToFirst();
        long targets = cursor.getLong(0);
        long target = cursor.getLong(1);
        // Each survey with a local match in the table counts once, over all cells, families and
        // locations, whatever group is asked for.
        long completed = cursor.getLong(2) + count(store, "SELECT COUNT(DISTINCT foreign_context) FROM"
                + " quota_matches_not_synced WHERE quota_table_id = ?", quotaTableId);
        cursor.close();
        JsonObject result = new JsonObject();
        result.addProperty("target", target);
        result.addProperty("completed", completed);
        // Minimum and maximum are both the group target, so the status is never "reached". With
        // target 50, 50 completes give "closed" and 49 give "open". Without rows it is "none".
        result.addProperty("status", status(completed, targets, target, target));
        return result.toString();
    }
}
