/*
 * Drives the app's sync end to end under Robolectric against a stub server. Each test adds a
 * profile through AddProfileTest.submit and waits for the first sync to settle. It then changes
 * local or server state and syncs again, from the menu or from a row's submit button. Local state
 * is read through the ProfileStore and ProfileManager singletons and the files under the data dir.
 * Server state is read from the stub's state endpoint over plain HTTP. waitSynced separates the
 * steps: a check only sees a finished sync if it runs after it.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AddProfileTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.ShowTextActivity;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.SurveyInboxFragment;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.sync.VersionConflictDialog;
import com.cylara.mobiaudit.util.FileUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/** The sync from the main screen's menu: resources, uploads, version conflicts and errors. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SyncTest {

    /** A server of its own for each test, so that one test's uploads do not change another's inbox. */
    @Rule
    public final StubServerRule server = new StubServerRule();

    /**
     * Runs after every test, so each test's ProfileManager.getProfile(0) is the profile it added
     * itself and not one left over from an earlier test.
     */
    @After
    public void removeProfiles() {
        new AddProfileTest().removeProfiles();
    }

    /** Adds alice as a new user does; adding ends with a sync. */
    private static MobiAudit start() throws Exception {
        return start("alice", "secret");
    }

    private static MobiAudit start(String username, String password) throws Exception {
        MobiAudit activity = AddProfileTest.submit(username, password);
        // Returns only after the sync that adding a profile starts has ended, so later steps see
        // the inbox that sync produced.
        waitSynced(activity);
        return activity;
    }

    private static void waitSynced(final MobiAudit activity) throws Exception {
        // Waits for all three signs: the inbox shown, the sync manager's running flag cleared, and
        // no fragment tagged SyncDialog. Checking just one could let a test read state while a
        // sync is still under way or its dialog is still up.
        waitFor(() -> activity.currentFragment instanceof SurveyInboxFragment && !SyncManager.getInstance().running
                && activity.getSupportFragmentManager().findFragmentByTag("SyncDialog") == null);
    }

    private static void syncFromMenu(MobiAudit activity) {
        // Menu.FIRST is used as the id of the sync item, and clickMenuItem acts as a tap on it in
        // the options menu.
        shadowOf(activity).clickMenuItem(Menu.FIRST);
    }

    private static Profile alice() {
        // Whichever user was added first. In the erin tests this is erin's profile, so local, dir
        // and saveLocally act on her inbox too.
        return ProfileManager.getInstance().getProfile(0);
    }

    private static Survey local(String id) {
        // Null once a sync has dropped the survey from the inbox, which the upload test asserts.
        return ProfileStore.getInstance().getInbox(alice().getId()).getSurveyById(id);
    }

    private static String dir(String surveyId) {
        // The survey's folder lies under the profile's id and ends with a slash, so callers append
        // a file name.
        return MobiAuditApplication.getDataDirPath() + alice().getId() + "/" + surveyId + "/";
    }

    /** Leaves the survey saved on the device the way the survey screen does. */
    private static void saveLocally(String id, String stat, String answers, String lastSaved) {
        FileUtil.writeToFile(dir(id) + "answers.txt", answers, false);
        Survey survey = local(id);
        // The caller chooses lastSaved; the conflict test passes one older than the copy it then
        // uploads as another device.
        survey.lastSaved = lastSaved;
        survey.markSaved(stat);
        ProfileStore.getInstance().save(alice().getId());
    }

    private static JsonObject call(String name, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://customer.example/" + name).openConnection();
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Every reply is parsed as a JSON object, so a body that is not one makes getAsJsonObject
        // throw and fails the test.
        return JsonParser.parseString(IOUtils.toString(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject aliceOnServer() throws Exception {
        return onServer("alice");
    }

    private static JsonObject onServer(String username) throws Exception {
        // The stub's state is an object keyed by username, and Gson returns null for a user it has
        // no member for.
        return call("stub/state", null).getAsJsonObject(username);
    }

    private static String serverAnswers(String id) throws Exception {
        // A survey that was never uploaded has no member here, so the chained calls throw
        // NullPointerException.
        return aliceOnServer().getAsJsonObject("uploads").getAsJsonObject(id).get("answers").getAsString();
    }

    private static ArrayList<String> inboxIds(MobiAudit activity) {
        ArrayList<String> ids = new ArrayList<>();
        // Assumes the inbox is the current fragment; callers call this only after waitSynced or a
        // wait for that fragment.
        SurveyInboxFragment inbox = (SurveyInboxFragment) activity.currentFragment;
        for (int i = 0; i < inbox.getListAdapter().getCount(); i++) {
            ids.add(((Survey) inbox.getListAdapter().getItem(i)).getId());
        }
        return ids;
    }

    @Test
    public void syncDownloadsResourcesAndUploadsACompletedSurvey() throws Exception {
        MobiAudit activity = start();

        Resource form = ProfileStore.getInstance().getInbox(alice().getId()).getResource("R-ALICE-FORM");
        // The resource's filename is relative to the data dir and starts with the profile id, so
        // the next check prefixes getDataDirPath.
        assertEquals(alice().getId() + "/resources/R-ALICE-FORM.html", form.getFilename());
        // The stub.data system property names the stub's fixture folder, and the downloaded file
        // must hold the same text as the fixture.
        assertEquals(new String(Files.readAllBytes(new File(System.getProperty("stub.data"), "resources/alice-form.html").toPath()),
                StandardCharsets.UTF_8), FileUtil.readFile(MobiAuditApplication.getDataDirPath() + form.getFilename()));

        // A-1001 completed with one photo.
        FileUtil.ensureParentDirs(dir("A-1001") + "photo_1.jpg");
        // Five bytes, so the size the server records for att-1 can be checked as 5 below.
        FileUtil.writeBytes(dir("A-1001") + "photo_1.jpg", new byte[] { 1, 2, 3, 4, 5 });
        AttachmentImage photo = new AttachmentImage();
        photo.setId("att-1");
        // Like resource filenames, attachment filenames are relative to the data dir and begin
        // with the profile id.
        photo.setFilename(alice().getId() + "/A-1001/photo_1.jpg");
        photo.setOriginalName("photo_1.jpg");
        photo.setQid("Q1");
        photo.setType("image");
        HashMap<String, AttachmentImage> attachments = new HashMap<>();
        attachments.put(photo.getId(), photo);
        // Attachments are stored per profile and survey, in a map keyed by attachment id.
        AttachmentStore.getInstance().saveAttachments(alice().getId(), "A-1001", attachments);
        // Saved as complete, so the next sync has a completed survey whose stat and answers can be
        // checked on the server.
        saveLocally("A-1001", "complete", "{\"Q1\":\"yes\"}", "2030-01-01T10:00:00.000Z");

        syncFromMenu(activity);
        waitSynced(activity);

        JsonObject upload = aliceOnServer().getAsJsonObject("uploads").getAsJsonObject("A-1001");
        assertEquals("complete", upload.get("stat").getAsString());
        assertEquals("{\"Q1\":\"yes\"}", upload.get("answers").getAsString());
        // The size is looked up in the stub's attachments map by attachment id, not under the
        // survey.
        assertEquals(5, aliceOnServer().getAsJsonObject("attachments").getAsJsonObject("att-1").get("size").getAsInt());
        // Waits for the list to fill again before checking what it lacks, so an empty list that is
        // still loading cannot pass the contains check.
        waitFor(() -> !inboxIds(activity).isEmpty());
        assertFalse(inboxIds(activity).contains("A-1001"));
        // The survey is gone from the local inbox store too, not only from the list on screen.
        assertNull(local("A-1001"));
        // The server no longer lists it, so its local files go.
        waitFor(() -> !FileUtil.fileExists(dir("A-1001") + "answers.txt"));
    }

    /** Erin's E-6003 saved as complete, in the instances list that holds it. */
    private static MobiAudit lateVisitWithASavedSurvey() throws Exception {
        // Erin becomes profile 0, so the helpers that go through alice() act on her inbox.
        MobiAudit activity = start("erin", "secret5");
        saveLocally("E-6003", "complete", "{\"Q1\":\"no\"}", "2030-01-01T10:00:00.000Z");
        // Reaches the instances list through the Projects menu and three taps, each tap finding
        // its row by text.
        InboxRulesTest.menu(activity, "Projects");
        InboxRulesTest.tap(activity, "New Stores");
        InboxRulesTest.tap(activity, "L-61");
        InboxRulesTest.tap(activity, "Late Visit");
        // The saved survey is the second row, which secondRow relies on.
        assertEquals("Instances: E-6002 E-6003 | 2 surveys", InboxRulesTest.level(activity));
        return activity;
    }

    private static View secondRow(MobiAudit activity) {
        // getChildAt counts the row views on screen, so index 1 is the second row only while the
        // list is scrolled to the top.
        return ((ListFragment) activity.currentFragment).getListView().getChildAt(1);
    }

    @Test
    public void theSubmitButtonOfASavedSurveyInTheInstancesListUploadsIt() throws Exception {
        MobiAudit activity = lateVisitWithASavedSurvey();
        secondRow(activity).findViewById(R.id.surveySubmit).performClick();
        // The upload is followed by a sync, whose inbox no longer lists the survey.
        waitFor(() -> InboxRulesTest.level(activity).equals("Instances: E-6002 | 1 surveys") && !SyncManager.getInstance().running
                && activity.getSupportFragmentManager().findFragmentByTag("SyncDialog") == null);
        assertEquals("complete", onServer("erin").getAsJsonObject("uploads").getAsJsonObject("E-6003").get("stat").getAsString());
        // The rate_us preferences count successful submits; the count reads 0 when absent, so one
        // submit leaves 1.
        assertEquals(1, activity.getSharedPreferences("rate_us", 0).getInt("SUCCESSFUL_SUBMIT_COUNT", 0));
        // Four backs climb out of the menu level and the three tapped levels, back to the inbox.
        for (int up = 0; up < 4; up++) {
            activity.onBackPressed();
        }
        waitFor(() -> activity.currentFragment instanceof SurveyInboxFragment);
        // With E-6003 uploaded and dropped, only the other two surveys remain, in the order the
        // list shows them.
        assertEquals("[E-6002, E-6001]", inboxIds(activity).toString());
    }

    @Test
    public void aFailedSubmitSaysSoAndTheSurveyWaitsToBeSentAgain() throws Exception {
        MobiAudit activity = lateVisitWithASavedSurvey();
        // Only this survey's profile gets a server URL that nothing answers, so the submit fails
        // while the stub stays up.
        local("E-6003").getProfile().setUrl("https://localhost:9");
        secondRow(activity).findViewById(R.id.surveySubmit).performClick();

        FragmentManager fm = activity.getSupportFragmentManager();
        // The failure is reported by a dialog fragment tagged message_error_submit, and its
        // message must be that string resource.
        waitFor(() -> fm.findFragmentByTag("message_error_submit") != null);
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("message_error_submit");
        assertEquals(activity.getString(R.string.message_error_submit),
                ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString());
        // The list is unchanged: the survey keeps its row and its submit button.
        assertEquals("Instances: E-6002 E-6003 | 2 surveys", InboxRulesTest.level(activity));
        assertEquals(View.VISIBLE, secondRow(activity).findViewById(R.id.surveySubmit).getVisibility());
        assertTrue(local("E-6003").getSaved());
        // Uses has rather than get, because erin's uploads object exists but must not contain this
        // survey.
        assertFalse(onServer("erin").getAsJsonObject("uploads").has("E-6003"));
    }

    /**
     * Syncs from the menu, checks the radio button whose id is choice in the conflict dialog,
     * confirms, and waits for the sync to end. Every call expects a conflict to be raised.
     */
    private static void resolve(MobiAudit activity, int choice) throws Exception {
        FragmentManager fm = activity.getSupportFragmentManager();
        syncFromMenu(activity);
        // instanceof is false while no fragment has the tag, and also requires that the fragment
        // found is the conflict dialog.
        waitFor(() -> fm.findFragmentByTag("VersionConflictDialog") instanceof VersionConflictDialog);
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag("VersionConflictDialog");
        ((RadioGroup) dialog.getDialog().findViewById(R.id.radioVersionConflict)).check(choice);
        // OK applies the checked choice, after which the sync carries on and waitSynced waits for
        // it to end.
        dialog.getDialog().findViewById(R.id.buttonOk).performClick();
        waitSynced(activity);
    }

    @Test
    public void aVersionConflictIsResolvedAsChosen() throws Exception {
        MobiAudit activity = start();
        // Saved with an older lastSaved than the upload that follows, so the server's copy is the
        // newer one.
        saveLocally("A-1002", "incomplete", "local", "2020-01-01T10:00:00.000Z");
        // Another device sends a newer version.
        call("mobiaudit/UploadSurvey.asp", "username=alice&password=secret&SurveyInstanceID=A-1002&Stat=incomplete&Answers=server");

        // Skip leaves both copies as they were: the local copy stays saved and the server's is
        // untouched, so the next sync raises the conflict again.
        resolve(activity, R.id.buttonSkip);
        assertTrue(local("A-1002").getSaved());
        assertEquals("local", FileUtil.readFile(dir("A-1002") + "answers.txt"));
        assertEquals("server", serverAnswers("A-1002"));

        // Local sends the local answers and clears the saved mark, so the next conflict needs a
        // fresh local save.
        resolve(activity, R.id.buttonLocal);
        assertEquals("local", serverAnswers("A-1002"));
        assertFalse(local("A-1002").getSaved());

        saveLocally("A-1002", "incomplete", "local again", "2020-01-01T10:00:00.000Z");
        // Server keeps the server's answers, which are still "local" from the step before, and
        // removes the local answers file, so readFile gives null.
        resolve(activity, R.id.buttonServer);
        assertEquals("local", serverAnswers("A-1002"));
        assertFalse(local("A-1002").getSaved());
        assertNull(FileUtil.readFile(dir("A-1002") + "answers.txt"));

        // A forced sync with no screen to ask answers Skip by itself.
        saveLocally("A-1002", "incomplete", "local", "2020-01-01T10:00:00.000Z");
        SyncManager.getInstance().startSync(true);
        waitSynced(activity);
        // The unresolved conflict stays flagged on the sync manager.
        assertTrue(SyncManager.getInstance().conflictPending);
        assertTrue(local("A-1002").getSaved());
    }

    /**
     * Waits for the error dialog, reads its text, then dismisses it, so a later lookup by the same
     * tag finds the next dialog and not this one.
     */
    private static String errorText(MobiAudit activity) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment");
        String text = ((TextView) dialog.getDialog().findViewById(R.id.error_text)).getText().toString();
        dialog.dismiss();
        return text;
    }

    @Test
    public void aFailedProfileShowsItsErrorWithDetails() throws Exception {
        MobiAudit activity = start();
        // Only the stored password changes, so the server refuses the next sync while its URL
        // stays reachable.
        alice().setPassword("changed");
        ProfileManager.getInstance().save();
        syncFromMenu(activity);
        waitSynced(activity);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment");
        // The details link is hidden for a wrong password; the connection error below has one to
        // tap.
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.more).getVisibility());
        String text = errorText(activity);
        // The text must start with the username and end with the wrong-password message. It is
        // passed as the assert's message, so a failure shows the actual text.
        assertTrue(text, text.startsWith("alice") && text.endsWith(activity.getString(R.string.sync_wrong_password)));

        alice().setPassword("secret");
        // The password is restored and the URL made unreachable, so this sync fails on the
        // connection instead.
        alice().setUrl("https://localhost:9");
        syncFromMenu(activity);
        waitSynced(activity);
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment");
        dialog.getDialog().findViewById(R.id.more).performClick();
        // Tapping More starts ShowTextActivity, and the details passed in EXTRA_MESSAGE name the
        // error code.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowTextActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getStringExtra("EXTRA_MESSAGE").contains("ERROR_NO_CONNECTION"));
        // errorText reads and dismisses the same dialog the More link was tapped in.
        assertTrue(errorText(activity).endsWith(activity.getString(R.string.sync_unable_to_connect_to_server)));

        // The process ends with the errors shown; the screen restored in a new one closes the dialog.
        syncFromMenu(activity);
        waitSynced(activity);
        // Static fields do not outlive a process, so clearing errorsByKey leaves the app as a new
        // process would start.
        ErrorDialogFragment.errorsByKey = null;
        // The recreated activity rebuilds its fragments from saved state, which can include the
        // error dialog.
        MobiAudit restored = AddProfileTest.controller.recreate().get();
        // Runs the queued main-thread work, so the restored dialog has had its chance to close
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("ErrorDialogFragment"));
    }
}
