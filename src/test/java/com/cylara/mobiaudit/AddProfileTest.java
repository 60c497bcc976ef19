/*
 * Drives the add-profile screen of the main activity end to end against a stub server and checks
 * what a user then sees: the survey inbox on a good login, or a message dialog and no stored
 * profile on a refused one. Each test goes through submit, which builds the activity, answers the
 * start's permission request and taps save; waitFor and dialogText then poll the main looper until
 * the later result appears. Profiles sit in the process-wide ProfileManager singleton, so
 * removeAllProfiles runs after every test here and is reused by the other test classes of the
 * package.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.EditText;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.SurveyInboxFragment;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.settings.AddProfileFragment;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** A new user opens the app, adds a profile against the server, and sees the inbox. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AddProfileTest {

    /**
     * JUnit applies a static class rule once around all tests of the class, so every test here
     * shares one stub server.
     */
    @ClassRule
    public static final StubServerRule server = new StubServerRule();

    /**
     * Keeps the url field's default, the path taken by every test here that gets an answer from
     * the stub server.
     */
    static MobiAudit submit(String username, String password) {
        return submit(username, password, null);
    }

    /** The last started main screen, for the system's recreation of it. */
    static ActivityController<MobiAudit> controller;

    /** Allows the start's permissions and fills the add-profile screen as a user would (a null url keeps the field's default). */
    static MobiAudit submit(String username, String password, String url) {
        // setup() runs the activity through create, start and resume and makes it visible, so its
        // fragment and options menu are in place before the fields are filled.
        controller = Robolectric.buildActivity(MobiAudit.class).setup();
        MobiAudit activity = controller.get();
        // Answered before the assertion below, so the test goes on as it would after a user's
        // consent.
        allowRequestedPermissions(activity);
        // With no profile stored, the app opens on the add-profile screen, whose fields the lines
        // below fill.
        assertTrue(activity.currentFragment instanceof AddProfileFragment);
        ((EditText) activity.findViewById(R.id.profileAddUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.profileAddPassword)).setText(password);
        if (url != null) {
            ((EditText) activity.findViewById(R.id.profileURL)).setText(url);
        }
        // The outcome is not there on return; callers poll for it through waitFor or dialogText.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        return activity;
    }

    /** The text of the dialog shown under the tag, once it shows. */
    static String dialogText(final MobiAudit activity, final String tag) throws Exception {
        // The dialog is added through the fragment manager later, so its lookup is polled before
        // getDialog() is called on it.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) instanceof MessageDialog);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        TextView title = dialog.getDialog().findViewById(R.id.alertTitle);
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        // Joins title and message with a bar, for example "All fields required|Please fill in all
        // fields.", so one assertion checks both.
        return title.getText() + "|" + message.getText();
    }

    /** The user allows on the system's permission screen what the app's start asked for, if it asked; the screen closes. */
    static void allowRequestedPermissions(MobiAudit activity) {
        // Robolectric records the activity's last requestPermissions call; null means the start
        // asked for nothing, as when the permissions are already granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            return;
        }
        // A real request starts the system's permission activity; this checks that screen was
        // started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // Takes the same launch off the started-for-result queue so it does not linger there.
        shadowOf(activity).getNextStartedActivityForResult();
        // Granting on the application shadow makes later permission checks pass; the call after it
        // hands the outcome to the activity as the system would on return.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as allowed.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }

    /**
     * Polls up to 600 times, 50 ms apart with the main looper drained each time, about 30 seconds
     * in all; the final assertion fails the test if the condition still does not hold.
     */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    /** The profiles live in process-wide singletons; each test starts without any. */
    @After
    public void removeProfiles() {
        removeAllProfiles();
    }

    static void removeAllProfiles() {
        // A copy is iterated so removing profiles cannot disturb the loop over the manager's own
        // list.
        for (Profile profile : new ArrayList<>(ProfileManager.getInstance().getProfiles())) {
            ProfileManager.getInstance().removeProfile(profile.getId());
        }
    }

    @Test
    public void goodLoginListsTheUsersSurveys() throws Exception {
        final MobiAudit activity = submit("alice", "secret");

        // Checks the fragment, its adapter and a first row in that order, each guarding the cast
        // or call after it, since the list fills only once the server has answered.
        waitFor(() -> activity.currentFragment instanceof SurveyInboxFragment
                && ((SurveyInboxFragment) activity.currentFragment).getListAdapter() != null
                && ((SurveyInboxFragment) activity.currentFragment).getListAdapter().getCount() > 0);

        // A good login stores exactly one profile.
        assertEquals(1, ProfileManager.getInstance().getProfileCount());
        ListView list = ((SurveyInboxFragment) activity.currentFragment).getListView();
        assertEquals(3, list.getAdapter().getCount());
        // Open surveys are ordered by planned date: in 1, 2 and 5 days.
        String order = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each id is followed by a space, hence the trailing space in the expected string.
            order += ((Survey) list.getAdapter().getItem(i)).getIdForInbox() + " ";
        }
        assertEquals("A-1002 A-1001 A-2001 ", order);
    }

    @Test
    public void emptyFieldAndMalformedUrlAreRefusedBeforeAnyCall() throws Exception {
        MobiAudit activity = submit("alice", "");
        assertEquals("All fields required|Please fill in all fields.",
                dialogText(activity, "dialog"));

        // The space in the host makes the url malformed; the count check after it covers both
        // refused submissions.
        activity = submit("alice", "secret", "https://customer example/");
        assertTrue(dialogText(activity, "dialog").contains(activity.getString(R.string.ma_sync_wrong_url)));
        assertEquals(0, ProfileManager.getInstance().getProfileCount());
    }

    @Test
    public void blockedAccountIsShown() throws Exception {
        MobiAudit activity = submit("carol", "secret3");
        // Only the end of the combined text is checked, after the title and whatever precedes it
        // in the message.
        assertTrue(dialogText(activity, "message_error").endsWith(activity.getString(R.string.ma_message_account_blocked)));
        assertEquals(0, ProfileManager.getInstance().getProfileCount());
    }

    @Test
    public void unreachableServerIsShown() throws Exception {
        // A local address on port 9 is not the stub server, so the connection fails and the
        // unable-to-connect message is shown.
        MobiAudit activity = submit("alice", "secret", "localhost:9");
        assertTrue(dialogText(activity, "message_error").contains(activity.getString(R.string.sync_unable_to_connect_to_server)));
        assertEquals(0, ProfileManager.getInstance().getProfileCount());
    }

    @Test
    public void wrongPasswordIsShownAndNoProfileSaved() throws Exception {
        final MobiAudit activity = submit("alice", "wrong");

        // Only the error dialog's arrival is awaited; its text is not checked.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("message_error") instanceof MessageDialog);
        assertEquals(0, ProfileManager.getInstance().getProfileCount());
    }
}
