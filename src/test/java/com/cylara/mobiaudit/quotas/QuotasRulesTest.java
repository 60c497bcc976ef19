package com.cylara.mobiaudit.quotas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The import's order and rollback, and the quota status computations, on one profile's store. */
@RunWith(RobolectricTestRunner.class)
public class QuotasRulesTest {

    /**
     * A fresh random id per instance keeps each test's quota store separate.
     */
    private final String profileId = UUID.randomUUID().toString();
    private final QuotasImporter importer = new QuotasImporter(null, QuotaStore.forProfile(profileId));

    /** A table 1 with cells 101..104, a table 2 with cell 201, family 11 and location group 1 of location 301. */
    private static final String QUOTAS = "{'quota_families':[{'id':11,'name':'Panel'}],"
            + "'quota_structures':{'all_structures':[1,2],'last_synced':'v1','definitions':["
            + "{'id':1,'type':'G','structure':[{'cell_id':101},{'cell_id':102},{'cell_id':103},{'cell_id':104}]},"
            + "{'id':2,'type':'A','hlq':true,'structure':[{'cell_id':201}]}]},"
            + "'quota_targets_def':[{'cell_id':101,'fam_id':11,'loc_id':301,'t_min':3,'t_max':5},"
            + "{'cell_id':102,'fam_id':11,'loc_id':301,'t_min':3},{'cell_id':104,'fam_id':11,'loc_id':301,'t_min':2,'t_max':2}],"
            + "'quota_targets':[{'cell_id':101,'fam_id':11,'loc_id':301,'cnt':4},{'cell_id':102,'fam_id':11,'loc_id':301,'cnt':5}],"
            + "'location_groups':[{'idx':1,'loc_csv':'301,302'}],'location_groups_targets':[{'idx':1,'t_id':1,'target':20,'comp':12}]}";

    /**
     * The profile id goes in the selection slot and the call's arguments in the selection
     * arguments, so each path receives its own positional list.
     */
    private String query(String path, String... args) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://" + QuotasJSStuff.AUTHORITY + "/" + path), null, profileId, args, null);
        cursor.moveToFirst();
        return cursor.getString(0);
    }

    private void importQuotas(String json) {
        // Every single quote becomes a double quote, so no value in these JSON strings may contain
        // an apostrophe.
        importer.importQuotasJson(json.replace('\'', '"'));
    }

    @Test
    public void importReplacesSectionsPrunesStaleTablesAndRollsBackOnError() {
        importQuotas(QUOTAS);
        // Records a local, not yet synced match on cell 101 of table 1, family 11, for survey S-1;
        // "true" marks the value checked, as the later "false" call removes it.
        query("addToQuotaMatchesNotSynced", "1", "11", "101", "", "true", "S-1");
        query("addToQuotaMatchesNotSynced", "2", "11", "201", "", "true", "S-1");

        // Families are replaced before the bad location list fails: the whole import is undone.
        try {
            // This differs from QUOTAS in the space of "301, 302", on which the import is expected
            // to fail with NumberFormatException.
            importQuotas("{'quota_families':[{'id':12,'name':'Other'}],'quota_structures':{'last_synced':'v2'},"
                    + "'location_groups':[{'idx':1,'loc_csv':'301, 302'}]}");
            fail();
        } catch (NumberFormatException expected) {
        }
        // Version v1 and family 11 still being there shows the families replaced earlier in the
        // failed import were rolled back.
        assertEquals("v1", query("getVersion"));
        assertEquals("[{\"id\":11,\"name\":\"Panel\"}]", query("getFamilies", "301"));

        // Table 2 is no longer among all structures: it goes, and so does the local match on it;
        // the sections the answer leaves out (families) stay.
        importQuotas("{'quota_structures':{'all_structures':[1],'last_synced':'v3','definitions':[]}}");
        assertEquals("v3", query("getVersion"));
        assertNull(query("getQuotaLevel", "2"));
        // Table 1 stays, though definitions is empty, because it is still listed in
        // all_structures; its definition had no hlq, which reads back as 0.
        assertEquals("{\"id\":1,\"type\":\"G\",\"hlq\":0}", query("getQuotaLevel", "1"));
        assertNull(query("getQuotaCell", "2", "11", "S-1", "null"));
        // The S-1 match on table 1 survives the pruning, while the one on table 2 is gone.
        assertEquals("101", query("getQuotaCell", "1", "11", "S-1", "current"));
        assertEquals("[{\"id\":11,\"name\":\"Panel\"}]", query("getFamilies", "301"));
    }

    @Test
    public void statusesFollowTargetsServerCountsAndLocalMatches() {
        importQuotas(QUOTAS);
        // 101: 4 of 3..5 reached; 102: 5 of at least 3, no maximum, still reached; 103: no target; 104: 0 of 2..2.
        assertEquals("reached reached none open ", statuses(query("getQuotaStatus", "1", "11", "301", "null", "S-1")));

        query("addToQuotaMatchesNotSynced", "1", "11", "101", "", "true", "S-1");
        // The local match lifts cell 101 from 4 to 5, which is its t_max of 5, so it changes from
        // reached to closed.
        assertEquals("closed reached none open ", statuses(query("getQuotaStatus", "1", "11", "301", "null", "S-1")));
        // The target 8 matches 3+3+2, the t_min values of table 1. With false, completed 10 is 4+5
        // from the server plus the one local match. With true it is 9, the server counts alone.
        assertEquals("{\"target\":8,\"completed\":10,\"status\":\"open\"}",
                query("getSamplePointStatus", "301", "1", "11", "false"));
        assertEquals("{\"target\":8,\"completed\":9,\"status\":\"open\"}",
                query("getSamplePointStatus", "301", "1", "11", "true"));

        // Unchecking the value removes the match again.
        query("addToQuotaMatchesNotSynced", "1", "11", "101", "", "false", "S-1");
        assertEquals("reached reached none open ", statuses(query("getQuotaStatus", "1", "11", "301", "null", "S-1")));

        // Location group 1 holds 301, not 999; unconditional answers for any location.
        query("addToQuotaMatchesNotSynced", "1", "11", "102", "", "true", "S-2");
        // The group's comp of 12 plus the one S-2 match on cell 102 gives completed 13 against the
        // group target of 20.
        assertEquals("{\"target\":20,\"completed\":13,\"status\":\"open\"}",
                query("getUpperLevelStatus", "301", "1", "1", "false"));
        // Location 999 is not in group 1's list of 301 and 302, so the conditional query finds
        // nothing.
        assertNull(query("getUpperLevelStatus", "999", "1", "1", "false"));
        assertEquals("{\"target\":20,\"completed\":13,\"status\":\"open\"}",
                query("getUpperLevelStatus", "999", "1", "1", "true"));
    }

    /**
     * Collects the status values in order of appearance, for example "reached reached none open "
     * for the four cells of table 1.
     */
    private static String statuses(String json) {
        StringBuilder statuses = new StringBuilder();
        Matcher matcher = Pattern.compile("\"status\":\"(\\w+)\"").matcher(json);
        while (matcher.find()) {
            statuses.append(matcher.group(1)).append(' ');
        }
        return statuses.toString();
    }
}
