/*
 * Checks quota handling for a profile whose sync brings quotas along. syncDave adds and syncs the
 * profile through AddProfileTest and waits for a non-empty inbox. Quota data is then read through
 * the quotas content provider or through the QuotasJSStuff object a WebView exposes as
 * JSNativeQuotas, whose query takes a call name and a JSON array of string arguments. The returned
 * JSON is compared with the values served by the stub server shared by the class.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.inbox.SurveyInboxFragment;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.opportunities.ApplyActivity;
import com.cylara.mobiaudit.quotas.QuotasJSStuff;
import com.cylara.mobiaudit.survey.SurveyActivity;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;


/**
 * Dave's inbox says quotasSupport: the sync imports his quotas, and the survey page and the quota
 * report page read and record them through JSNativeQuotas.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class QuotasTest {

    @ClassRule
    public static final StubServerRule server = new StubServerRule();

    @After
    public void removeProfiles() {
        AddProfileTest.removeAllProfiles();
    }

    /** Adds dave's profile, which syncs; the inbox then lists his survey. */
    private static MobiAudit syncDave() throws Exception {
        final MobiAudit activity = AddProfileTest.submit("dave", "secret4");
        // The adapter is null until the inbox has loaded, so that check comes before getCount.
        AddProfileTest.waitFor(() -> activity.currentFragment instanceof SurveyInboxFragment
                && ((SurveyInboxFragment) activity.currentFragment).getListAdapter() != null
                && ((SurveyInboxFragment) activity.currentFragment).getListAdapter().getCount() > 0);
        return activity;
    }

    private static QuotasJSStuff quotasOf(WebView webView) {
        // Reads back the object registered on the WebView under JSNativeQuotas; the cast fails if
        // something else was registered.
        return (QuotasJSStuff) shadowOf(webView).getJavascriptInterface("JSNativeQuotas");
    }

    /** What the quotas provider answers for the active profile. */
    static String provider(Context context, String path, String... args) {
        // The path names the provider call, the selection carries the first active profile's id
        // and the selection arguments carry the call's parameters.
        Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + QuotasJSStuff.AUTHORITY + "/" + path),
                null, ProfileManager.getInstance().getActiveProfiles().get(0).getId(), args, null);
        // Only the first column of the first row is read; an empty cursor would make getString
        // throw.
        cursor.moveToFirst();
        return cursor.getString(0);
    }

    @Test
    public void syncImportsTheQuotas() throws Exception {
        MobiAudit activity = syncDave();

        assertEquals("2024-06-01T00:00:00Z", provider(activity, "getVersion"));
        // Families are asked for by location 301, the same location the report test opens.
        assertEquals("[{\"id\":11,\"name\":\"Panel\"}]", provider(activity, "getFamilies", "301"));
        // Cells, definitions and the German texts of objects_full_text came in with the structures.
        assertEquals("[{\"cell_id\":101,\"name\":\"Male\",\"a_name\":\"m\",\"a_text\":\"Maennlich\",\"hor_idx\":0,\"ord_idx\":0},"
                        + "{\"cell_id\":102,\"name\":\"Female\",\"a_name\":\"f\",\"a_text\":\"Female\",\"hor_idx\":0,\"ord_idx\":1}]",
                provider(activity, "getQuotaTable", "gender", "1031", "1"));
    }

    @Test
    public void surveyPageReadsStatusAndRecordsItsMatch() throws Exception {
        MobiAudit activity = syncDave();
        ListView list = ((SurveyInboxFragment) activity.currentFragment).getListView();
        // getView builds row 0 straight from the adapter, so its open button can be clicked
        // without laying out the list.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.surveyOpen).performClick();
        // The start dialog appears asynchronously, so the test waits for it before pressing
        // buttonStart.
        AddProfileTest.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("START_SURVEY") != null);
        ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("START_SURVEY"))
                .getDialog().findViewById(R.id.buttonStart).performClick();
        // The intent that buttonStart launched is replayed into a new SurveyActivity, whose
        // content view's first child is taken as the survey WebView.
        Intent started = shadowOf(activity).getNextStartedActivity();
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class, started).setup().get();
        QuotasJSStuff quotas = quotasOf((WebView) ((ViewGroup) survey.findViewById(android.R.id.content)).getChildAt(0));

        // Before any match, cell 101 has 4 completed against t_min 3 and t_max 5, so its status is
        // reached and matched is false.
        String status = quotas.query("getQuotaStatus", "[\"1\",\"11\",\"301\",null,\"D-5001\"]");
        assertTrue(status, status.contains("{\"cell_id\":101,\"name\":\"Male\",\"text\":\"Male\",\"t_min\":3,\"t_max\":5,"
                + "\"completed\":4,\"completedMobi\":0,\"status\":\"reached\",\"matched\":false}"));

        // The respondent is male: the page records the match, which fills the cell to its maximum.
        quotas.query("addToQuotaMatchesNotSynced", "[\"1\",\"11\",\"101\",\"\",\"true\",\"D-5001\"]");
        // With the local match, 4 imported plus 1 on this device gives 5, the cell's t_max, so the
        // status becomes closed and matched becomes true.
        status = quotas.query("getQuotaStatus", "[\"1\",\"11\",\"301\",null,\"D-5001\"]");
        assertTrue(status, status.contains("\"cell_id\":101,\"name\":\"Male\",\"text\":\"Male\",\"t_min\":3,\"t_max\":5,"
                + "\"completed\":4,\"completedMobi\":1,\"status\":\"closed\",\"matched\":true}"));
        // The current cell for survey D-5001 is now the one just matched.
        assertEquals("101", quotas.query("getQuotaCell", "[\"1\",\"11\",\"D-5001\",\"current\"]"));
    }

    @Test
    public void quotaReportShowsImportedAndLocalCounts() throws Exception {
        syncDave();
        String profileId = ProfileManager.getInstance().getActiveProfiles().get(0).getId();
        // As the instances list opens it (InstancesInboxFragment.launchQuotaReport).
        Intent intent = new Intent().setClassName("com.NEWmobiAudit", ApplyActivity.class.getName());
        // The special-page type picks the quota report; the client, location and family ids show
        // up in the loaded URL as clientid, objID and fid.
        intent.putExtra("EXTRA_KET_SPECIAL_PAGE", true);
        intent.putExtra("EXTRA_KET_SPECIAL_PAGE_TYPE", ApplyActivity.SpecialPageType.QUOTA_REPORT_2.name());
        intent.putExtra("EXTRA_KET_CLIENT_ID", "7");
        intent.putExtra("EXTRA_KET_LOCATION_ID", "301");
        intent.putExtra("EXTRA_KET_FAMILY_ID", "11");
        intent.putExtra("EXTRAKEY_PROFILE_ID", profileId);
        ApplyActivity report = Robolectric.buildActivity(ApplyActivity.class, intent).setup().get();
        WebView webView = report.findViewById(R.id.webView1);
        assertEquals("file:///android_asset/wwwQuotaReport/QuotaReport.html?clientid=7&objType=L&objID=301&fid=11",
                shadowOf(webView).getLastLoadedUrl());
        // Opening and closing the asset checks that the report page ships with the app; open
        // throws if it is missing.
        report.getAssets().open("wwwQuotaReport/QuotaReport.html").close();

        // A survey page recorded a completion on this device before the report opens.
        quotasOf(webView).query("addToComplitionTargetsLocal", "[\"11\",\"301\",\"complete\",\"D-5001\",\"false\"]");
        String data = quotasOf(webView).query("getReportData", "[\"301\",\"11\",null]");
        assertTrue(data, data.contains("\"targets\":[{\"t_max\":4,\"t_min\":2,\"completed\":2,\"cell_id\":201,\"completedMobi\":0},"
                + "{\"t_max\":2,\"t_min\":2,\"completed\":2,\"cell_id\":202,\"completedMobi\":0}],"
                + "\"progress\":[{\"family\":\"Panel\",\"comp_by_you\":2,\"comp_sp\":6,\"comp_by_you_proj\":3,\"completedMobi\":1,"
                + "\"completedMobiSuspened\":1,\"hlTarget\":20,\"hlCompletes\":12,\"target\":10}],\"ihl\":true"));
    }
}
