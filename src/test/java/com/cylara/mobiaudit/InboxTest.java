/*
 * Robolectric tests of the survey inbox. Each test adds a profile through AddProfileTest's helpers
 * and waits until the sync has finished and the list shows the expected rows. It then drives rows,
 * context menus and dialogs by hand and checks the dialog texts, the started intents and the
 * recorded server state. The helpers build on one another: list idles the main looper before
 * reading the list, row and contextMenu find rows through list, and dialog polls the fragment
 * manager by tag. All tests share the static server rule and the app's singletons, so the @After
 * step removes every profile before the next test runs.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AddProfileTest.dialogText;
import static com.cylara.mobiaudit.AddProfileTest.submit;
import static com.cylara.mobiaudit.AddProfileTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.SurveyInboxFragment;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.sync.SyncDialog;
import com.cylara.mobiaudit.sync.SyncManager;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/** With a synced inbox, the user looks up a survey's ids, declines one, starts one and pulls to refresh. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "h1000dp")
public class InboxTest {

    /**
     * One server rule is shared by every test of the class; serverState reads its state over
     * HTTPS.
     */
    @ClassRule
    public static final StubServerRule server = new StubServerRule();

    /** Adds the profile from the app's start and waits for its synced inbox. */
    static MobiAudit inbox(String username, String password, int surveys) throws Exception {
        // The wait below needs all five conditions at once. A list whose adapter is full but whose
        // rows are not yet laid out (count right, child count lower) keeps it polling, and so does
        // a sync that is still running.
        final MobiAudit activity = submit(username, password);
        // The sync has ended and its reload has refilled the surveys that the filter screen reads.
        waitFor(() -> activity.currentFragment instanceof SurveyInboxFragment && list(activity).getCount() == surveys
                && list(activity).getChildCount() == surveys && !SyncManager.getInstance().running
                && SurveyManager.getInstance().getSurveysCopy().size() == surveys);
        return activity;
    }

    /**
     * Idles the main looper first so that posted adapter changes and layout are applied before the
     * list is read; every helper that reads rows goes through here.
     */
    static ListView list(MobiAudit activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((SurveyInboxFragment) activity.currentFragment).getListView();
    }

    /**
     * Pairs child i with adapter position i, which holds only while the list is scrolled to its
     * top, and matches on each survey's inbox id. Only laid-out children are scanned; when none
     * matches it throws AssertionError.
     */
    static View row(MobiAudit activity, String surveyId) {
        ListView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((Survey) list.getItemAtPosition(i)).getIdForInbox().equals(surveyId)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(surveyId + " not in the inbox");
    }

    /** A long press on the survey's row, then a tap on the context menu's entry. */
    static void contextMenu(MobiAudit activity, String surveyId, String entry) {
        ListView list = list(activity);
        View row = row(activity, surveyId);
        // Calls the long-click listener directly, with the row's child index as position and 0 as
        // id. The menu it opens is read back as a platform AlertDialog from ShadowDialog.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.indexOfChild(row), 0);
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Compares each menu entry's toString with the label; the first match is clicked and the
        // method returns, otherwise it throws AssertionError.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().equals(entry)) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(entry + " not in the menu");
    }

    /**
     * Polls until the fragment under this tag exists and is a DialogFragment, then looks it up
     * again and returns it; a fragment of another type under the same tag keeps the wait going.
     */
    static DialogFragment dialog(MobiAudit activity, String tag) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) instanceof DialogFragment);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Depth-first search that returns the first view of the given type, the root included,
     * visiting children in index order. A view that is not a ViewGroup ends the loop through its
     * condition, and null comes back when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs after each test, pass or fail, so profiles added in one test do not carry into the
     * next.
     */
    @After
    public void removeProfiles() {
        AddProfileTest.removeAllProfiles();
    }

    @Test
    public void showIdDeclineStartAndRefresh() throws Exception {
        // All steps below run in order on this one inbox of three surveys; the decline step leaves
        // two.
        final MobiAudit activity = inbox("alice", "secret", 3);

        contextMenu(activity, "A-1001", "Show survey ID");
        // The expected value has the title before the bar, then the survey, protocol and location
        // ids, one per line.
        assertEquals("Survey ID|Survey ID: A-1001\nProtocol ID: P-100\nLocation ID: L-10",
                dialogText(activity, "SURVEY_ID_DIALOG"));

        // A-2001 may not be declined: no menu entry, and its row button says so.
        row(activity, "A-2001").findViewById(R.id.declineButton).performClick();
        assertTrue(dialogText(activity, "notDecline").endsWith("Please contact alice (customer.example)."));

        // Practice asks first, then opens the survey screen in practice mode.
        row(activity, "A-1001").findViewById(R.id.surveyOpen).performClick();
        // The four detail fields are joined with bars so that one assertion covers them all.
        View details = dialog(activity, "START_SURVEY").getView();
        assertEquals("Acme Retail|Store Visit|L-10 - Acme Downtown|A-1001", ((TextView) details.findViewById(R.id.projectTitle)).getText()
                + "|" + ((TextView) details.findViewById(R.id.surveyTitle)).getText() + "|"
                + ((TextView) details.findViewById(R.id.surveyLocation)).getText() + "|"
                + ((TextView) details.findViewById(R.id.surveyID)).getText());
        details.findViewById(R.id.buttonPractice).performClick();
        ((AlertDialog) dialog(activity, "CONFIRM_PRACTICE").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirm click posted, so the survey activity's intent is
        // recorded before getNextStartedActivity reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.cylara.mobiaudit.survey.SurveyActivity", started.getComponent().getClassName());
        // The practice start carries param practice=1 next to the survey id.
        assertEquals("A-1001|practice=1", started.getStringExtra("surveyId") + "|" + started.getStringExtra("param"));

        // A-1002 allows no practice; Start opens it as it is.
        row(activity, "A-1002").findViewById(R.id.surveyOpen).performClick();
        details = dialog(activity, "START_SURVEY").getView();
        // INVISIBLE rather than GONE: the practice button keeps its place in the layout but is not
        // shown.
        assertEquals(View.INVISIBLE, details.findViewById(R.id.buttonPractice).getVisibility());
        details.findViewById(R.id.buttonStart).performClick();
        started = shadowOf(activity).getNextStartedActivity();
        // A plain start sets no param extra, so getStringExtra gives null and the joined string
        // ends in null.
        assertEquals("A-1002|null", started.getStringExtra("surveyId") + "|" + started.getStringExtra("param"));

        // Decline with a reason: the server records it and the following sync drops the survey.
        contextMenu(activity, "A-1001", "Decline");
        AlertDialog reason = (AlertDialog) dialog(activity, "DECLINE_REASON").getDialog();
        // The reason field is found by type inside the dialog's window.
        find(reason.getWindow().getDecorView(), EditText.class).setText("Shop closed");
        reason.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list dropping to two rows shows that the sync after the decline has run; the server
        // state is then checked as a JSON substring.
        waitFor(() -> list(activity).getCount() == 2);
        assertTrue(serverState().contains("\"declines\":{\"A-1001\":\"Shop closed\"}"));

        // Pulling the list down starts a sync.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SyncDialog") == null);
        pullDown(find(activity.currentFragment.getView(), SwipeRefreshLayout.class));
        // executePendingTransactions makes the dialog added by the refresh listener visible to
        // findFragmentByTag at once.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SyncDialog") instanceof SyncDialog);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SyncDialog") == null);
    }

    /** The user chose the basic inbox view in the preferences: the rows show no client and no dates. */
    @Test
    public void basicViewChosenInThePreferencesIsShown() throws Exception {
        // commit writes the preference synchronously, before the inbox is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_inbox_view", "basic").commit();
        View row = row(inbox("alice", "secret", 3), "A-1001");
        assertEquals(View.GONE, row.findViewById(R.id.surveyClient).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.surveyDates).getVisibility());
    }

    /** The app's process ended; started again, it lists the stored surveys and their projects without a sync. */
    @Test
    public void newStartListsTheStoredInbox() throws Exception {
        // A normal sync stores the inbox; the reflection below then clears the in-memory state.
        inbox("erin", "secret5", 3);
        // Sets each singleton's static instance field to null, and SurveyManager's static survey
        // list is replaced with an empty one, so nothing loaded for the first activity stays in
        // memory.
        for (Class<?> singleton : new Class<?>[] {SurveyManager.class, ProfileStore.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field shown = SurveyManager.class.getDeclaredField("allSurveys");
        shown.setAccessible(true);
        shown.set(null, new ArrayList<Survey>());

        // setup runs create, start and resume on a fresh activity; since no SyncDialog appears,
        // the three rows cannot come from a sync.
        MobiAudit activity = Robolectric.buildActivity(MobiAudit.class).setup().get();
        waitFor(() -> list(activity).getCount() == 3);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SyncDialog"));
        // The menu item with id Menu.FIRST + 3 opens a list fragment whose adapter must hold one
        // entry.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 3);
        assertEquals(1, ((ListFragment) activity.currentFragment).getListAdapter().getCount());
    }

    /**
     * Pulls the list down. The layout takes the gesture and shows its spinner; Robolectric does not
     * run the spinner's end animation, which is where the layout calls its listener, so the test
     * calls the registered listener in its place.
     */
    static void pullDown(SwipeRefreshLayout layout) throws Exception {
        // All events share one down time and one event time. The gesture starts at y 10, moves in
        // 30-pixel steps up to 600 (20 moves) and lifts there, far enough for the layout to start
        // refreshing, which the assertion checks.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 600, 0));
        assertTrue(layout.isRefreshing());
        // mListener is the support library's private field that holds the listener passed to
        // setOnRefreshListener; reading it by reflection ties the test to that field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    static String serverState() throws Exception {
        // The \A delimiter matches only at the start of input, so next returns the whole body; an
        // empty body makes next throw NoSuchElementException. try-with-resources closes the
        // stream.
        try (InputStream in = new URL("https://customer.example/stub/state").openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
