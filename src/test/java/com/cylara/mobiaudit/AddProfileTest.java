package com.cylara.mobiaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.common.MessageDialog;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.inbox.SurveyInboxFragment;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.settings.AddProfileFragment;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** A new user opens the app, adds a profile against the server, and sees the inbox. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AddProfileTest {

    @ClassRule
    public static final StubServerRule server = new StubServerRule();

    static MobiAudit submit(String username, String password) {
        MobiAudit activity = Robolectric.buildActivity(MobiAudit.class).setup().get();
        assertTrue(activity.currentFragment instanceof AddProfileFragment);
        ((EditText) activity.findViewById(R.id.profileAddUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.profileAddPassword)).setText(password);
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        return activity;
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.call());
    }

    /** The profiles live in process-wide singletons; each test starts without any. */
    @After
    public void removeProfiles() {
        for (Profile profile : new ArrayList<>(ProfileManager.getInstance().getProfiles())) {
            ProfileManager.getInstance().removeProfile(profile.getId());
        }
    }

    @Test
    public void goodLoginListsTheUsersSurveys() throws Exception {
        final MobiAudit activity = submit("alice", "secret");

        waitFor(() -> activity.currentFragment instanceof SurveyInboxFragment
                && ((SurveyInboxFragment) activity.currentFragment).getListAdapter() != null
                && ((SurveyInboxFragment) activity.currentFragment).getListAdapter().getCount() > 0);

        assertEquals(1, ProfileManager.getInstance().getProfileCount());
        ListView list = ((SurveyInboxFragment) activity.currentFragment).getListView();
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void wrongPasswordIsShownAndNoProfileSaved() throws Exception {
        final MobiAudit activity = submit("alice", "wrong");

        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("message_error") instanceof MessageDialog);
        assertEquals(0, ProfileManager.getInstance().getProfileCount());
    }
}
