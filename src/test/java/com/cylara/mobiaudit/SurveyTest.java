/*
 * Runs the survey screen against a stub server: a profile is added and synced, the inbox is
 * opened, and a survey is started from it the way the start dialog does. Tests then call the
 * page's JavaScript interface directly, answering, suspending, completing, querying datasets, and
 * check the files in the survey folder, the inbox status and the script sent back to the page. A
 * survey screen is closed by driving its lifecycle to destroy and resuming the inbox activity,
 * which must happen before the inbox is read again. Profiles are removed after each test so the
 * next one starts empty.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.SurveyInboxFragment;
import com.cylara.mobiaudit.javascript.CallbackScriptBuilder;
import com.cylara.mobiaudit.survey.HeartBeatService;
import com.cylara.mobiaudit.survey.MobiAuditJSStuff;
import com.cylara.mobiaudit.survey.SurveyActivity;
import com.cylara.mobiaudit.util.FileUtil;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;


/** Taking a survey from the inbox: the form, answers kept, suspend, complete, practice, datasets. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SurveyTest {

    /**
     * A class rule, so one stub server serves every test in the class.
     */
    @ClassRule
    public static final StubServerRule server = new StubServerRule();

    /**
     * Two answers as the page would save them; the exact string must come back from answers.txt
     * and through loadAnswers.
     */
    private static final String ANSWERS = "{\"q1\":\"no\",\"q2\":\"dusty floor\"}";

    /**
     * The inbox activity; replaced when a test simulates the app starting again.
     */
    private ActivityController<MobiAudit> main;

    @After
    public void removeProfiles() {
        // Removing every profile after each test keeps stored surveys and answers from leaking
        // into the next test.
        AddProfileTest.removeAllProfiles();
    }

    /** Adds alice's profile, lets its sync download the resources, and opens the app on the inbox. */
    void startApp() throws Exception {
        // The activity returned by submit is only used to wait until its inbox lists at least one
        // item, meaning the sync has brought the surveys down.
        final MobiAudit first = AddProfileTest.submit("alice", "secret");
        AddProfileTest.waitFor(() -> first.currentFragment instanceof SurveyInboxFragment
                && ((SurveyInboxFragment) first.currentFragment).getListAdapter() != null
                && ((SurveyInboxFragment) first.currentFragment).getListAdapter().getCount() > 0);
        // A fresh activity is built after the sync so the tests work with an inbox that starts
        // with the synced surveys.
        main = Robolectric.buildActivity(MobiAudit.class).setup();
    }

    private ListView inbox() {
        // Assumes the current fragment is the inbox; it throws a ClassCastException otherwise.
        return ((SurveyInboxFragment) main.get().currentFragment).getListView();
    }

    private Survey survey(String id) {
        // Linear search over the adapter; items that are not a Survey are skipped, and null is
        // returned if no survey has the id.
        for (int i = 0; i < inbox().getAdapter().getCount(); i++) {
            if (inbox().getAdapter().getItem(i) instanceof Survey && id.equals(((Survey) inbox().getAdapter().getItem(i)).getId())) {
                return (Survey) inbox().getAdapter().getItem(i);
            }
        }
        return null;
    }

    private String status(String id) {
        for (int i = 0; i < inbox().getAdapter().getCount(); i++) {
            // Matches by identity with the adapter's own Survey object, then renders that row to
            // read the status text shown to the user.
            if (inbox().getAdapter().getItem(i) == survey(id)) {
                return ((TextView) inbox().getAdapter().getView(i, null, inbox()).findViewById(R.id.interviewStatus)).getText().toString();
            }
        }
        return null;
    }

    /** Taps Start (or Practice) the way the inbox's start dialog does, and opens the survey screen it asks for. */
    ActivityController<SurveyActivity> start(String id, boolean practice) {
        ((SurveyInboxFragment) main.get().currentFragment).startSurvey(survey(id), practice, null);
        // startSurvey starts the survey screen through the inbox activity, so the started intent
        // is taken from there.
        return openedSurvey();
    }

    private ActivityController<SurveyActivity> openedSurvey() {
        // getNextStartedActivity removes the intent it returns, so each started screen can be
        // taken only once.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SurveyActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SurveyActivity.class, intent).setup();
    }

    static MobiAuditJSStuff page(ActivityController<SurveyActivity> survey) {
        // The page reaches the app through the interface registered under the name "MobiAudit" on
        // the screen's WebView.
        return (MobiAuditJSStuff) shadowOf(survey.get().getWebView()).getJavascriptInterface("MobiAudit");
    }

    static String lastScript(ActivityController<SurveyActivity> survey) {
        // The last script the screen evaluated in its WebView, which is where callbacks to the
        // page end up.
        return shadowOf(survey.get().getWebView()).getLastEvaluatedJavascript();
    }

    /** The page's Suspend/Complete closes the screen; the user is back on the inbox. */
    private void close(ActivityController<SurveyActivity> survey) {
        // Suspend and Complete must finish the screen themselves; the lifecycle is then run to
        // destroy and the inbox is paused and resumed as on a real return.
        assertTrue(survey.get().isFinishing());
        survey.pause().stop().destroy();
        main.pause().resume();
    }

    @Test
    public void surveyIsAnsweredSuspendedResumedAndCompleted() throws Exception {
        startApp();
        ActivityController<SurveyActivity> survey = start("A-1001", false);

        // The form downloaded by the sync is loaded through the app's content provider.
        String url = shadowOf(survey.get().getWebView()).getLastLoadedUrl();
        // The form is not loaded from a file URL but through the app's local files content
        // authority.
        assertTrue(url, url.startsWith("content://com.NEWmobiAudit.localfiles/Android/data/com.NEWmobiAudit/"));
        // Reading the form back through the content resolver proves the provider serves it; the
        // page it serves calls MobiAudit.saveAnswers.
        assertTrue(IOUtils.toString(main.get().getContentResolver().openInputStream(Uri.parse(url)), "UTF-8")
                .contains("MobiAudit.saveAnswers"));
        // So are the skip scripts that the app copies from its assets for the page.
        assertTrue(IOUtils.toString(main.get().getContentResolver().openInputStream(Uri.parse(AuditApplication.getContentAuthority()
                + "/" + AuditApplication.getDataDirPath() + AppConfig.SKIP_SCRIPT_FILE_NAME)), "UTF-8").contains("SkipsAndTriggers"));
        // The heartbeat keeps a notification up while the survey is open; it leads back to it.
        assertTrue(shadowOf(main.get().getApplication()).getAllStartedServices().stream()
                .anyMatch(intent -> HeartBeatService.class.getName().equals(intent.getComponent().getClassName())));
        // A separate service instance is built to read the foreground notification it posts, whose
        // content intent must lead to the survey screen.
        Notification notification = shadowOf(Robolectric.buildService(HeartBeatService.class).create().get()).getLastForegroundNotification();
        assertEquals(SurveyActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Two answers, then Suspend.
        page(survey).saveAnswers(ANSWERS);
        page(survey).suspend();
        close(survey);
        // Closing the survey stops the heartbeat service, which is the next stopped service
        // recorded.
        assertEquals(HeartBeatService.class.getName(), shadowOf(main.get().getApplication()).getNextStoppedService().getComponent().getClassName());
        // The relative path of the survey's folder, used with FileUtil for the files written on
        // suspend.
        String dir = AuditApplication.getDataDirPath() + survey.get().profileId + "/A-1001/";
        assertEquals(ANSWERS, FileUtil.readFile(dir + "answers.txt"));
        assertTrue(FileUtil.fileExists(dir + "sessions.txt"));
        // Suspend marks the survey incomplete, and the inbox row says it is not yet uploaded.
        assertEquals("incomplete", survey("A-1001").getStat());
        assertEquals("Suspended, not uploaded", status("A-1001"));

        // Coming back: the page asks for its answers and gets them through its callback.
        survey = start("A-1001", false);
        // The page asks with callback id 3 and receives the saved answers string unchanged.
        page(survey).loadAnswers(3);
        assertEquals(CallbackScriptBuilder.buildCallbackScript(3, ANSWERS), lastScript(survey));

        page(survey).complete();
        close(survey);
        // Complete changes the status from incomplete to complete, still not uploaded.
        assertEquals("complete", survey("A-1001").getStat());
        assertEquals("Completed, not uploaded", status("A-1001"));
    }

    @Test
    public void practiceRunStoresNothing() throws Exception {
        startApp();
        ActivityController<SurveyActivity> survey = start("A-1001", true);
        page(survey).saveAnswers(ANSWERS);
        page(survey).loadAnswers(1);
        // In practice mode the saved answers are not kept, so loading returns an empty string.
        assertEquals(CallbackScriptBuilder.buildCallbackScript(1, ""), lastScript(survey));
        page(survey).complete();
        close(survey);

        String dir = AuditApplication.getDataDirPath() + survey.get().profileId + "/A-1001/";
        // Neither answers nor sessions are written, and the survey's status and saved flag stay
        // unset.
        assertFalse(FileUtil.fileExists(dir + "answers.txt"));
        assertFalse(FileUtil.fileExists(dir + "sessions.txt"));
        assertNull(survey("A-1001").getStat());
        assertFalse(survey("A-1001").getSaved());
    }

    @Test
    public void surveyLeftOpenReopensWhenTheAppStarts() throws Exception {
        startApp();
        // The survey is started and never closed, so it is still open when the app starts again.
        start("A-1002", false);

        // The app is stopped with the survey open and started again.
        main = Robolectric.buildActivity(MobiAudit.class).setup();
        ActivityController<SurveyActivity> survey = openedSurvey();
        assertEquals("A-1002", survey.get().surveyId);

        page(survey).suspend();
        close(survey);
        main = Robolectric.buildActivity(MobiAudit.class).setup();
        // Once the survey is suspended, a new start of the app opens no survey screen.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }

    @Test
    public void pageQueriesTheDatasetsWithParameters() throws Exception {
        startApp();
        ActivityController<SurveyActivity> survey = start("A-1001", false);

        // A literal is a parameter, never SQL text.
        page(survey).queryDataset("stores", cmp("City", "==", "\"x' OR '1'='1\""), 1);
        assertEquals(CallbackScriptBuilder.buildCallbackScript(1, true, "[]"), lastScript(survey));
        // Two comparisons joined with && must both hold; only one store matches both.
        page(survey).queryDataset("stores", "{\"type\":\"LogicalExpression\",\"operator\":\"&&\",\"left\":"
                + cmp("City", "==", "\"Springfield\"") + ",\"right\":" + cmp("Size", ">", "100") + "}", 2);
        assertEquals(CallbackScriptBuilder.buildCallbackScript(2, true,
                "[{\"StoreID\":\"S-1\",\"City\":\"Springfield\",\"Size\":120}]"), lastScript(survey));
        // A relational table of the catalog resource.
        page(survey).queryDataset("products", cmp("Price", "<", "2"), 3);
        assertEquals(CallbackScriptBuilder.buildCallbackScript(3, true,
                "[{\"ProductID\":\"P-2\",\"Name\":\"Bread\",\"Price\":1.2}]"), lastScript(survey));
        // Only the dataset's own columns may be named.
        page(survey).queryDataset("stores", cmp("mobiauditDatasetStatus", "==", "1"), 4);
        assertEquals(CallbackScriptBuilder.buildCallbackScript(4, false, "TOSQL: incorrect column name"), lastScript(survey));
    }

    private static String cmp(String column, String op, String literal) {
        // Builds a comparison node in the shape of a JavaScript syntax tree: a column identifier
        // on the left and a literal on the right, with the literal inserted as raw JSON, so
        // strings must arrive already quoted.
        return "{\"type\":\"BinaryExpression\",\"operator\":\"" + op + "\",\"left\":{\"type\":\"Identifier\",\"name\":\""
                + column + "\"},\"right\":{\"type\":\"Literal\",\"value\":" + literal + "}}";
    }
}
