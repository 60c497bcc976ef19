/*
 * Drives the profile screens under Robolectric against one stub HTTPS server for the whole class.
 * Each test adds a profile through AddProfileTest.submit, waits for the inbox to fill, then opens
 * the profile list through the options menu. The helpers below find a profile's row by its title
 * text, click its status switch, fill edit fields and dismiss dialogs. Assertions check both what
 * is shown and the persisted "profiles" file, which storedProfiles decodes. Inbox row counts serve
 * as the sign that a sync has finished, and the @After hook removes the profiles a test added.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AddProfileTest.dialogText;
import static com.cylara.mobiaudit.AddProfileTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.ConfirmDialog;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.inbox.SurveyInboxFragment;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.settings.EditProfileFragment;
import com.cylara.mobiaudit.settings.ProfileListFragment;
import com.cylara.mobiaudit.storage.GeoTrackingDatabase;
import com.cylara.mobiaudit.storage.RawDatasetDatabase;
import com.cylara.mobiaudit.storage.RelationalDatabase;
import com.cylara.mobiaudit.sync.SyncManager;
import com.cylara.mobiaudit.util.CipherStreamFactory;
import com.cylara.mobiaudit.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** With two profiles, the user switches one off and on, edits one and deletes the other. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProfilesTest {

    /**
     * One server for the whole class, started before the first test and stopped after the last;
     * PushMessageTest instead uses a rule per test.
     */
    @ClassRule
    public static final StubServerRule server = new StubServerRule();

    /** The "profiles" file as stored, read the way ProfileManager reads it. */
    public static Map<String, Profile> storedProfiles() throws Exception {
        // openFileInput throws FileNotFoundException if no profile was ever saved, so callers must
        // have added one first.
        InputStream is = RuntimeEnvironment.getApplication().openFileInput("profiles");
        // The bytes are encrypted only when the application reports encryption, so they are
        // decrypted in exactly that case to get JSON back.
        if (MobiAuditApplication.getInstance().isEncrypted()) {
            is = CipherStreamFactory.decryptingStream(is);
        }
        String json = StringUtils.asIsCopy(IOUtils.toString(is, "UTF-8"));
        // The file holds a JSON map from profile id to Profile; the anonymous TypeToken keeps the
        // generic type, so Gson builds Profile values instead of plain maps.
        return new Gson().fromJson(json, new TypeToken<HashMap<String, Profile>>() { }.getType());
    }

    @After
    public void removeProfiles() {
        // Runs after each test, whether it passed or failed, so profiles one test added are not
        // seen by the next.
        AddProfileTest.removeAllProfiles();
    }

    /**
     * Returns -1 instead of throwing while another screen is showing, so waitFor conditions can
     * poll it during navigation.
     */
    private static int inboxCount(MobiAudit activity) {
        return activity.currentFragment instanceof SurveyInboxFragment
                ? ((SurveyInboxFragment) activity.currentFragment).getListAdapter().getCount() : -1;
    }

    private static ListView profileList(MobiAudit activity) {
        ListView list = ((ProfileListFragment) activity.currentFragment).getListView();
        // Robolectric lays out no list children on its own; populateItems makes the shadow create
        // the rows so getChildAt can find them.
        shadowOf(list).populateItems();
        return list;
    }

    /** The shown row of the user's profile. */
    private static View row(MobiAudit activity, String username) {
        ListView list = profileList(activity);
        // Matches the profileListTitle text exactly, so after the rename below only "alice2"
        // matches and "alice" would end in the AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.profileListTitle)).getText().toString().equals(username)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row for " + username);
    }

    private static SwitchCompat toggle(MobiAudit activity, String username) {
        SwitchCompat s = row(activity, username).findViewById(R.id.status_switch);
        // The switch is fetched again after the click instead of returning s, so the caller sees
        // the state of the row shown after any list refresh.
        s.performClick();
        return row(activity, username).findViewById(R.id.status_switch);
    }

    private static void dismiss(MobiAudit activity, String tag) {
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).dismiss();
        // Running pending transactions removes the fragment before the next lookup by the same
        // tag; a tag with no fragment gives a NullPointerException on dismiss.
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    private static void fill(MobiAudit activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void profilesAreSwitchedEditedAndDeletedFromTheList() throws Exception {
        final MobiAudit activity = AddProfileTest.submit("alice", "secret");
        // Alice's sync is taken as done once her inbox shows three rows.
        waitFor(() -> inboxCount(activity) == 3);
        // Index 0 is the only profile at this point; later checks look profiles up by id because
        // alice's username gets edited.
        final String aliceId = ProfileManager.getInstance().getProfile(0).getId();

        // The second profile comes from the profile list's floating add button.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        activity.findViewById(R.id.add_profile_button).performClick();
        fill(activity, R.id.profileAddUsername, "bob");
        fill(activity, R.id.profileAddPassword, "secret2");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // Saving returns to the profile list, and two rows confirm bob was added before his id is
        // read at index 1.
        waitFor(() -> activity.currentFragment instanceof ProfileListFragment && profileList(activity).getCount() == 2);
        final String bobId = ProfileManager.getInstance().getProfile(1).getId();
        activity.onBackPressed();
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        // After leaving the list, the Menu.FIRST item is clicked and the test waits for no running
        // sync and four rows: alice's three plus one from bob.
        waitFor(() -> !SyncManager.getInstance().running && inboxCount(activity) == 4);

        // Switched off, bob's survey leaves the inbox; switched on, it comes back.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        // Bob starts active, so an unchecked switch after one click means deactivated; the toast
        // and the stored file must agree.
        assertFalse(toggle(activity, "bob").isChecked());
        assertEquals("Profile deactivated", ShadowToast.getTextOfLatestToast());
        assertFalse(storedProfiles().get(bobId).getActive());
        activity.onBackPressed();
        // Back in the inbox, bob's survey is hidden while his profile is inactive, so the count
        // drops from 4 to 3.
        waitFor(() -> inboxCount(activity) == 3);
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        assertTrue(toggle(activity, "bob").isChecked());
        assertTrue(storedProfiles().get(bobId).getActive());
        activity.onBackPressed();
        waitFor(() -> inboxCount(activity) == 4);

        // While a sync runs (here one started in the background), the switch stays as stored.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        // Setting the flag directly makes the app see a sync in progress; it is cleared right
        // after the click so later waits on !running do not hang.
        SyncManager.getInstance().running = true;
        assertTrue(toggle(activity, "bob").isChecked());
        SyncManager.getInstance().running = false;
        // The click is refused and a SYNCING_WARNING dialog appears; the expected text joins its
        // title and message with '|'.
        assertEquals("Warning|" + activity.getString(R.string.message_error_syncing), dialogText(activity, "SYNCING_WARNING"));
        assertTrue(storedProfiles().get(bobId).getActive());

        // Editing: empty fields and a malformed URL are refused, a good edit is stored.
        profileList(activity).performItemClick(row(activity, "alice"), 0, 0);
        assertTrue(activity.currentFragment instanceof EditProfileFragment);
        assertEquals("alice", ((EditText) activity.findViewById(R.id.profileEditUsername)).getText().toString());
        // An empty password leaves a required field blank, so saving shows the all-fields dialog
        // instead of storing.
        fill(activity, R.id.profileEditPassword, "");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals("All fields required|Please fill in all fields.", dialogText(activity, "dialog"));
        dismiss(activity, "dialog");
        fill(activity, R.id.profileEditPassword, "secret");
        // The space in the host makes the URL malformed; contains is used because the message
        // appears within longer dialog text.
        fill(activity, R.id.profileURL, "https://customer example/");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertTrue(dialogText(activity, "dialog").contains(activity.getString(R.string.ma_sync_wrong_url)));
        dismiss(activity, "dialog");
        fill(activity, R.id.profileEditUsername, "alice2");
        // This URL uses http, yet the stored value checked below has https, so saving rewrites the
        // scheme.
        fill(activity, R.id.profileURL, "http://customer.example");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertTrue(activity.currentFragment instanceof ProfileListFragment);
        row(activity, "alice2");
        // Looked up by aliceId because her username is now alice2; the profile must also still be
        // active.
        Profile stored = storedProfiles().get(aliceId);
        assertEquals("alice2|https://customer.example|true", stored.getUsername() + "|" + stored.getUrl() + "|" + stored.getActive());

        // Deleting asks first, then removes the profile, its data and databases, and tells the server.
        new GeoTrackingDatabase(activity, bobId).getWritableDatabase("").close();
        new RawDatasetDatabase(activity, bobId).getWritableDatabase("").close();
        new RelationalDatabase(activity, bobId).getWritableDatabase("").close();
        final File dataDir = new File(android.os.Environment.getExternalStorageDirectory(), MobiAuditApplication.getDataDirPath());
        // Bob's data file and directory must exist before the delete, so their absence afterwards
        // shows the delete removed them.
        assertTrue(new File(dataDir, bobId + "data.txt").exists() && new File(dataDir, bobId).isDirectory());
        profileList(activity).performItemClick(row(activity, "bob"), 1, 1);
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        // The confirm dialog appears asynchronously, so the test waits for it before pressing the
        // positive button.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("confirmDialog") instanceof ConfirmDialog);
        ((AlertDialog) ((ConfirmDialog) activity.getSupportFragmentManager().findFragmentByTag("confirmDialog")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The delete completes in the background: the test waits for one list row, no bob
        // directory, data file or database, and exactly one unregistration of bob on the server.
        waitFor(() -> activity.currentFragment instanceof ProfileListFragment && profileList(activity).getCount() == 1
                && !new File(dataDir, bobId).exists() && !new File(dataDir, bobId + "data.txt").exists()
                && java.util.Arrays.stream(activity.databaseList()).noneMatch(name -> name.contains(bobId)) && unregistrations("bob") == 1);
        // Only alice's id remains in the stored file.
        assertEquals("[" + aliceId + "]", storedProfiles().keySet().toString());
        activity.onBackPressed();
        // The inbox count falls back to alice's three surveys.
        waitFor(() -> inboxCount(activity) == 3);
    }

    @Test
    public void aDeleteConfirmedAfterTheScreenTurnedDeletes() throws Exception {
        MobiAudit activity = AddProfileTest.submit("alice", "secret");
        waitFor(() -> inboxCount(activity) == 3);
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        profileList(activity).performItemClick(row(activity, "alice"), 0, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        // The activity from submit belongs to AddProfileTest.controller; recreate replaces it as a
        // screen turn would, and the pending confirm dialog must come back on the new instance.
        MobiAudit turned = AddProfileTest.controller.recreate().get();
        waitFor(() -> turned.getSupportFragmentManager().findFragmentByTag("confirmDialog") instanceof ConfirmDialog);
        ((AlertDialog) ((ConfirmDialog) turned.getSupportFragmentManager().findFragmentByTag("confirmDialog")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming on the recreated activity must still delete, emptying both the in-memory list
        // and the stored file.
        waitFor(() -> ProfileManager.getInstance().getProfiles().isEmpty());
        assertTrue(storedProfiles().isEmpty());
    }

    private static int unregistrations(String username) throws Exception {
        // Reads the stub server's JSON state; if the server has no entry for the user,
        // getAsJsonObject returns null and the next call throws.
        String state = IOUtils.toString(new URL("https://customer.example/stub/state"), "UTF-8");
        return new Gson().fromJson(state, JsonObject.class).getAsJsonObject(username).getAsJsonArray("unregistrations").size();
    }
}
