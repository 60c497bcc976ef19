/*
 * Walks an account's survey inbox through its menu screens and checks each result as a single
 * string built from row texts and the action bar. menu and tap act as a user's menu choice and
 * list taps and both drain the main looper so the next screen is current; shown and level read the
 * screen back. The h1000dp qualifier gives a tall screen, which tap and level rely on, since they
 * read only the list rows that are laid out.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AddProfileTest.dialogText;
import static com.cylara.mobiaudit.InboxTest.dialog;
import static com.cylara.mobiaudit.InboxTest.inbox;
import static com.cylara.mobiaudit.InboxTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.inbox.InstancesInboxFragment;
import com.cylara.mobiaudit.inbox.ProjectsInboxFragment;
import com.cylara.mobiaudit.inbox.SurveyInboxFragment;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;


/** The rules the inbox rests on: filters, bucket order, levels, and templates that start later. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "h1000dp")
public class InboxRulesTest {

    @ClassRule
    public static final StubServerRule server = new StubServerRule();

    @After
    public void removeProfiles() {
        AddProfileTest.removeAllProfiles();
    }

    /**
     * Finds a menu item by its visible title rather than its id and clicks it; idling the looper
     * lets the resulting screen change finish. An AssertionError names a title that is not in the
     * menu.
     */
    static void menu(MobiAudit activity, String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(activity).clickMenuItem(menu.getItem(i).getItemId());
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title + " not in the menu");
    }

    /** Taps the rows of the shown list whose first text is one of the given ones. */
    static void tap(MobiAudit activity, String... texts) {
        // Idling first lets a list just shown lay out its rows, since only laid-out children are
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.currentFragment.getView().findViewById(android.R.id.list);
        for (String text : texts) {
            int i = 0;
            // Scans laid-out children for the text; a text not shown runs past the last child,
            // where getChildAt returns null and the call on it throws.
            while (!text.equals(((TextView) firstText(list.getChildAt(i))).getText().toString())) {
                i++;
            }
            // The child index is used as the item position, which matches only while the list
            // starts at its first row, as on this tall screen.
            shadowOf(list).performItemClick(i);
        }
    }

    static View firstText(View row) {
        // Any row without filterItemText is read from projectTitle.
        View filterText = row.findViewById(R.id.filterItemText);
        return filterText != null ? filterText : row.findViewById(R.id.projectTitle);
    }

    static String shown(MobiAudit activity) throws Exception {
        // Waits until the survey inbox is the current screen again after a filter or back action.
        AddProfileTest.waitFor(() -> activity.currentFragment instanceof SurveyInboxFragment);
        ListView list = InboxTest.list(activity);
        String ids = "";
        for (int i = 0; i < list.getCount(); i++) {
            ids += ((Survey) list.getItemAtPosition(i)).getIdForInbox() + " ";
        }
        // For example "A-1001 | 1 surveys, 2 filters": the ids in list order, then the subtitle.
        return ids + "| " + activity.getSupportActionBar().getSubtitle();
    }

    @Test
    public void filtersMatchAnyInASectionAndAllSectionsAndClearRestoresTheInbox() throws Exception {
        MobiAudit activity = inbox("alice", "secret", 3);

        menu(activity, "Filter");
        // Two choices in different sections must both match, which leaves only A-1001.
        tap(activity, "Springfield", "Store Visit");
        shadowOf(activity).clickMenuItem(R.id.menu_apply);
        assertEquals("A-1001 | 1 surveys, 2 filters", shown(activity));

        // The screen opens with the applied choices; a second city widens, a location narrows.
        menu(activity, "Filter");
        tap(activity, "Shelbyville", "Acme Riverside");
        shadowOf(activity).clickMenuItem(R.id.menu_apply);
        assertEquals("A-1002 | 1 surveys, 3 filters", shown(activity));

        menu(activity, "Filter");
        // Clearing drops every choice: the subtitle loses its filter part and all three surveys
        // return in inbox order.
        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        assertEquals("A-1002 A-1001 A-2001 | 3 surveys", shown(activity));
    }

    static String level(MobiAudit activity) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.currentFragment.getView().findViewById(android.R.id.list);
        String texts = "";
        // Only rows laid out on screen are counted; the tall screen keeps every row laid out here.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts += ((TextView) firstText(list.getChildAt(i))).getText() + " ";
        }
        // For example "Projects: New Stores | 1 surveys".
        return activity.getSupportActionBar().getTitle() + ": " + texts + "| " + activity.getSupportActionBar().getSubtitle();
    }

    @Test
    public void projectsLeadDownToTheInstancesAndBackUp() throws Exception {
        MobiAudit activity = inbox("erin", "secret5", 3);

        menu(activity, "Projects");
        // At each level the subtitle counts the rows listed there, so two sample points give "2
        // surveys".
        assertEquals("Projects: New Stores | 1 surveys", level(activity));
        tap(activity, "New Stores");
        assertEquals("Sample points: L-60 L-61 | 2 surveys", level(activity));
        tap(activity, "L-61");
        assertEquals("Scripts: Late Visit | 1 surveys", level(activity));
        tap(activity, "Late Visit");
        assertTrue(activity.currentFragment instanceof InstancesInboxFragment);
        assertEquals("Instances: E-6002 E-6003 | 2 surveys", level(activity));
        tap(activity, "E-6003");
        View details = dialog(activity, "START_SURVEY").getDialog().findViewById(R.id.surveyID);
        assertTrue(((TextView) details).getText().toString().contains("E-6003"));
        // Cancels the start dialog so the instance list is current again for the up navigation
        // next.
        details.getRootView().findViewById(R.id.buttonCancel).performClick();

        // The up button and the back key each go one level back.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals("Scripts: Late Visit | 1 surveys", level(activity));
        activity.onBackPressed();
        assertEquals("Sample points: L-60 L-61 | 2 surveys", level(activity));
        tap(activity, "L-60");
        assertEquals("Scripts: Opening Audit | 1 surveys", level(activity));
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.currentFragment instanceof ProjectsInboxFragment);
        activity.onBackPressed();
        // Leaving the projects screen returns to the full inbox in its own order.
        assertEquals("E-6002 E-6001 E-6003 | 3 surveys", shown(activity));
    }

    @Test
    public void overdueThenTemplatesFirstAndATemplateStartingLaterCannotStart() throws Exception {
        MobiAudit activity = inbox("erin", "secret5", 3);
        // By planned date alone the order would be E-6003, E-6001, E-6002.
        assertEquals("E-6002 E-6001 E-6003 | 3 surveys", shown(activity));

        // A template's create-new control opens the start dialog; because E-6001 starts later, its
        // start button is disabled, practice stays offered and a warning dialog is shown.
        row(activity, "E-6001").findViewById(R.id.surveyCreateNew).performClick();
        View details = dialog(activity, "START_SURVEY").getView();
        assertFalse(details.findViewById(R.id.buttonStart).isEnabled());
        assertEquals(View.VISIBLE, details.findViewById(R.id.buttonPractice).getVisibility());
        // Checked by prefix only, as the date after it comes from the data.
        assertTrue(dialogText(activity, "SURVEY_START_DATE_FUTURE").startsWith("Warning|This survey cannot be started before "));
    }
}
