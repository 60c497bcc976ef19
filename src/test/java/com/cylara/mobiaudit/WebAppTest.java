/*
 * Checks the web pages the app opens for the job board, certifications, pay and applications. Each
 * test signs a user in through inbox, which waits for the first sync to fill the inbox. The test
 * then opens a page from the menu or a row and reads the result through Robolectric's WebView
 * shadow: the last URL loaded, the last script evaluated, and the object registered as JsBridge.
 * Server-side effects are read back from the stub's state endpoint with the app's HttpFileClient.
 * One stub serves the whole class, so server state can carry over between tests, while profiles
 * are cleared after each one.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AddProfileTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.certifications.CertificationsProfilesFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.inbox.SurveyInboxFragment;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.util.HttpFileClient;
import com.cylara.web.JsBridge;
import com.cylara.web.WebAppFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;


/** The server's web app pages, driven through JsBridge as the page's script would drive it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebAppTest {

    /**
     * ClassRule starts one stub for all tests in the class, unlike SyncTest's rule, which starts
     * one per test.
     */
    @ClassRule
    public static final StubServerRule server = new StubServerRule();

    /**
     * The base URL the stub answers at; the expected page URLs are built from it.
     */
    private static final String SERVER = "https://customer.example";

    /** The profiles live in process-wide singletons; each test starts without any. */
    @After
    public void removeProfiles() {
        AddProfileTest.removeAllProfiles();
    }

    /** The app after adding the user's profile, once the first sync has filled the inbox. */
    static MobiAudit inbox(String username, String password) throws Exception {
        final MobiAudit activity = AddProfileTest.submit(username, password);
        waitFor(() -> activity.currentFragment instanceof SurveyInboxFragment);
        // Requires a non-empty inbox and no sync dialog, so the menu and row buttons the tests use
        // are ready. getListAdapter is null before the list is filled, so it is checked for null
        // first.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SyncDialog") == null
                && ((SurveyInboxFragment) activity.currentFragment).getListAdapter() != null
                && ((SurveyInboxFragment) activity.currentFragment).getListAdapter().getCount() > 0);
        return activity;
    }

    static WebView webView(MobiAudit activity) {
        // Searches the current fragment's view, so this finds the web view only while a web page
        // fragment is current.
        return (WebView) activity.currentFragment.getView().findViewById(R.id.web_view);
    }

    static JsBridge bridge(MobiAudit activity) {
        // Gives the object the app registered under the name JsBridge, the one the page's script
        // would call.
        return (JsBridge) shadowOf(webView(activity)).getJavascriptInterface("JsBridge");
    }

    static String shownUrl(MobiAudit activity) {
        // The last URL passed to loadUrl on this WebView, so it shows where the app navigated, not
        // what a real page load produced.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static String lastScript(MobiAudit activity) {
        // Null until the app has evaluated any script, which tests use to tell that no answer
        // reached the page.
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    static boolean shown(MobiAudit activity, int id) {
        // Throws if the id is absent from the current fragment's view, because findViewById then
        // returns null.
        return activity.currentFragment.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** What the server holds for the user. */
    static JsonObject serverState(String username) {
        HttpFileClient client = new HttpFileClient();
        client.setUrl(SERVER + "/stub/state");
        // execute returns the response body, which is parsed as an object keyed by username.
        return JsonParser.parseString(client.execute()).getAsJsonObject().getAsJsonObject(username);
    }

    /** Picks the profile row of the certifications list opened from the menu item. */
    static void pickProfile(MobiAudit activity, int menuItem, int row) {
        shadowOf(activity).clickMenuItem(menuItem);
        // Each of these menu items first shows a list of profiles to pick from.
        assertTrue(activity.currentFragment instanceof CertificationsProfilesFragment);
        ListView list = ((ListFragment) activity.currentFragment).getListView();
        // performItemClick needs a row view, so a fresh one is taken from the adapter, with the
        // row number passed as both position and id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    @Test
    public void jobBoardLoginMakesTheAccountAndListedServersBecomeProfiles() throws Exception {
        final MobiAudit activity = inbox("dana", "secret4");
        shadowOf(activity).clickMenuItem(MobiAudit.MENU_JOB_BOARD);
        assertEquals(SERVER + "/mobiaudit/login.asp", shownUrl(activity));
        // Before sign-in the page can read the app's active profiles as JSON text, which lists
        // dana.
        assertTrue(bridge(activity).getActiveProfiles().contains("\"username\":\"dana\""));

        // createProfileSuccess moves the page to the job board and makes the active profile a job
        // board account for the same user.
        bridge(activity).createProfileSuccess();
        assertEquals(SERVER + "/mobiaudit/jobboard.asp", shownUrl(activity));
        Profile account = ProfileManager.getInstance().getActiveProfile();
        assertEquals("dana", account.getUsername());
        // The new account's MAJ server is empty, whereas a profile picked for certifications gives
        // its server URL.
        assertEquals("", bridge(activity).getMAJServer());

        bridge(activity).syncMSPs();
        // syncMSPs runs in the background. The wait needs both a third profile (the MSP server
        // checked next) and the account's identity alias being filled.
        waitFor(() -> ProfileManager.getInstance().getProfileCount() == 3 && account.getIdentityAlias() != null);
        Profile msp = ProfileManager.getInstance().getProfile(2);
        assertEquals(SERVER + "/msp/M-2", msp.getUrl());
        // Name, id and phone are joined with | in one assert, so a failure shows all three.
        assertEquals("Harbour Mystery Shops|M-2|555-0200", msp.getMspName() + "|" + msp.getMspId() + "|" + msp.getMspPhone());

        // The new server's pages are its own.
        pickProfile(activity, MobiAudit.MENU_CERTIFICATIONS, 2);
        // Row 2 is that MSP profile, and its pages sit under its own URL path.
        assertEquals(SERVER + "/msp/M-2/mobiaudit/certifications.asp", shownUrl(activity));
    }

    @Test
    public void certificationsMyPayAndMyApplicationsOpenOnTheProfilesServer() throws Exception {
        MobiAudit activity = inbox("alice", "secret");
        pickProfile(activity, MobiAudit.MENU_CERTIFICATIONS, 0);
        // Each menu item opens its own page name on the chosen profile's server.
        assertEquals(SERVER + "/mobiaudit/certifications.asp", shownUrl(activity));
        pickProfile(activity, MobiAudit.MENU_MY_PAY, 0);
        assertEquals(SERVER + "/mobiaudit/mypay.asp", shownUrl(activity));
        pickProfile(activity, MobiAudit.MENU_MY_APPLICATIONS, 0);
        assertEquals(SERVER + "/mobiaudit/myapplications.asp", shownUrl(activity));

        // Back leads to the list, then to the inbox.
        activity.onBackPressed();
        // The first back returns to the profile list of the last menu item used, whose title is My
        // applications.
        assertEquals("My applications", activity.getSupportActionBar().getTitle());
        activity.onBackPressed();
        assertTrue(activity.currentFragment instanceof SurveyInboxFragment);
    }

    @Test
    public void certificateFromTheInboxRowIsCompletedOnTheServer() throws Exception {
        final MobiAudit activity = inbox("dana", "secret4");
        ListView list = ((SurveyInboxFragment) activity.currentFragment).getListView();
        // The first inbox row has a certificate button, and it opens the certifications page.
        list.getAdapter().getView(0, null, list).findViewById(R.id.buttonCertOpen).performClick();
        assertEquals(SERVER + "/mobiaudit/certifications.asp", shownUrl(activity));
        // getCertificationIds' reply lists D-4001 under getInboxCertificationsRequired.
        assertTrue(bridge(activity).getCertificationIds("EXAMPLE_APP_GUID_00000").contains("\"getInboxCertificationsRequired\":\"D-4001\""));

        // No session yet: the server answers 401, the app makes one and asks again.
        final String request = bridge(activity).httpRequestPOSTAsync("/mobiaudit/CompleteCertification.asp", "SurveyInstanceID=D-4001");
        // The async call answers by evaluating script, so any script at all means the answer,
        // retry included, has come back.
        waitFor(() -> lastScript(activity) != null);
        // The callback carries the id the call returned, which lets the page match answers to
        // requests; the body is escaped for unescape.
        assertTrue(lastScript(activity).startsWith("httpRequestCallBack('" + request + "', unescape('"));
        assertTrue(lastScript(activity).contains("status%22%3A%22ok"));
        JsonObject dana = serverState("dana");
        // Exactly one session on the server shows the app made one after the 401 and did not loop.
        assertEquals("[\"D-4001\"] 1", dana.get("certified") + " " + dana.get("sessions"));
    }

    @Test
    public void pageDrivesLoadingErrorRetryAndLogout() throws Exception {
        MobiAudit activity = inbox("alice", "secret");
        shadowOf(activity).clickMenuItem(MobiAudit.MENU_JOB_BOARD);
        bridge(activity).createProfileSuccess();
        // After sign-in the loading cover stays up until the page calls hideLoading.
        assertTrue(shown(activity, R.id.web_loading));
        bridge(activity).hideLoading();
        assertFalse(shown(activity, R.id.web_loading));

        // A request that cannot reach its server covers the page with the error.
        assertEquals("", bridge(activity).httpRequestPOST("https://localhost:9/mobiaudit/x.asp", ""));
        assertTrue(shown(activity, R.id.error_mask) && shown(activity, R.id.error_logout));
        assertEquals("Unable to connect to the server.",
                ((TextView) activity.findViewById(R.id.error_msg)).getText().toString());
        activity.findViewById(R.id.error_retry).performClick();
        // Retry hides the error, shows loading again and reloads the job board.
        assertFalse(shown(activity, R.id.error_mask));
        assertTrue(shown(activity, R.id.web_loading));
        assertEquals(SERVER + "/mobiaudit/jobboard.asp", shownUrl(activity));

        // showNetworkError raises the same cover from the page's side, giving the test the logout
        // button to tap.
        bridge(activity).showNetworkError();
        activity.findViewById(R.id.error_logout).performClick();
        assertEquals(SERVER + "/mobiaudit/login.asp", shownUrl(activity));
        // Logout returns to the login page and leaves no active profile.
        assertNull(ProfileManager.getInstance().getActiveProfile());
        // Signing in again opens the job board of the same account.
        bridge(activity).createProfileSuccess();
        // Still two profiles: signing in again reuses the account instead of adding a second one.
        assertEquals(2, ProfileManager.getInstance().getProfileCount());
        assertEquals(SERVER + "/mobiaudit/jobboard.asp", shownUrl(activity));
    }

    @Test
    public void pageDrivesPickersBrowserHeaderAndMyJobsSync() throws Exception {
        final MobiAudit activity = inbox("alice", "secret");
        shadowOf(activity).clickMenuItem(MobiAudit.MENU_JOB_BOARD);
        final JsBridge bridge = bridge(activity);

        // The page's script calls the pickers on its own thread.
        Thread page = new Thread(() -> bridge.showDatePicker("Visit date", 2025, 4, 17));
        page.start();
        page.join();
        // Because the call came from another thread, the picker appears only once the main looper
        // has been idled.
        ShadowLooper.idleMainLooper();
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        // Positive keeps the date as given, and the callback passes year, month and day through
        // unchanged.
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("datePickerCallBack(2025, 4, 17);", lastScript(activity));
        page = new Thread(() -> bridge.showTimePicker("Visit time", 9, 30));
        page.start();
        page.join();
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("timePicker")).getDialog();
        // The neutral button clears the time, and the callback then gets null.
        time.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("timePickerCallBack(null);", lastScript(activity));

        bridge.openInBrowser("https://customer.example/terms.html");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        // Action and data are joined, so one assert checks both.
        assertEquals(Intent.ACTION_VIEW + " https://customer.example/terms.html", browser.getAction() + " " + browser.getDataString());

        bridge.setHeaderTitle("Jobs near you");
        bridge.setHeaderVisible(false);
        bridge.setNavigationVisible(false);
        ShadowLooper.idleMainLooper();
        assertEquals("Jobs near you", activity.getSupportActionBar().getTitle());
        assertFalse(activity.getSupportActionBar().isShowing());
        // With navigation hidden, the job board item is no longer in the options menu.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(MobiAudit.MENU_JOB_BOARD));

        bridge.setCloseButtonVisible(true);
        // The close button shows straight away, with no idling of the main looper.
        assertTrue(shown(activity, R.id.web_close));

        // Back to my jobs after the page asked for a sync: the inbox syncs.
        bridge.syncOnMyJobs();
        // goInbox leaves the page; since syncOnMyJobs was called first, the inbox starts a sync.
        bridge.goInbox();
        assertTrue(activity.currentFragment instanceof SurveyInboxFragment);
        // The sync dialog is added in a pending transaction, so those transactions are executed
        // before the lookup.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("SyncDialog") != null);
        // Waits for the dialog to go, so the test ends after the sync it started.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SyncDialog") == null);
    }

    /** The phone turns while the page shows the time picker: Cancel closes it, and the old page's late call does nothing. */
    @Test
    public void afterRotationThePickerCancelsAndTheOldPageIsIgnored() throws Exception {
        inbox("alice", "secret");
        // A second activity is built and set up, so its controller can drive the configuration
        // change; inbox is used only to leave the profile behind.
        ActivityController<MobiAudit> screen = Robolectric.buildActivity(MobiAudit.class).setup();
        shadowOf(screen.get()).clickMenuItem(MobiAudit.MENU_JOB_BOARD);
        JsBridge oldBridge = bridge(screen.get());
        oldBridge.showTimePicker("Visit time", 9, 30);

        RuntimeEnvironment.setQualifiers("+land");
        // Landscape qualifiers plus configurationChange recreate the activity as turning the phone
        // does, and the new activity still holds the picker fragment.
        MobiAudit activity = screen.configurationChange().get();
        TimePickerDialog time = (TimePickerDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("timePicker")).getDialog();
        // Negative is the picker's Cancel.
        time.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("timePicker"));

        // This is the bridge of the page from before the turn; its late back-not-handled call must
        // not take the new screen off its web page.
        oldBridge.backNotHandled();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.currentFragment instanceof WebAppFragment);
    }

    @Test
    public void mspSyncDropsServersNoLongerListedButKeepsTheAccount() throws Exception {
        final MobiAudit activity = inbox("alice", "secret");
        shadowOf(activity).clickMenuItem(MobiAudit.MENU_JOB_BOARD);
        bridge(activity).createProfileSuccess();
        // Two profiles before the MSP sync: the survey profile and the job board account.
        assertEquals(2, ProfileManager.getInstance().getProfileCount());

        // alice works for no MSP: her survey server goes, the job board account stays.
        bridge(activity).syncMSPs();
        // Exactly one profile left, with its identity alias filled, shows the sync has run and
        // dropped the survey server.
        waitFor(() -> ProfileManager.getInstance().getProfileCount() == 1
                && ProfileManager.getInstance().getProfile(0).getIdentityAlias() != null);
        // isMAJ confirms that the profile left is the job board account.
        assertTrue(ProfileManager.getInstance().getProfile(0).isMAJ());
    }

    @Test
    public void subUrlsAreTakenOnTheProfilesServerAndA401IsRetriedOnce() throws Exception {
        final MobiAudit activity = inbox("alice", "secret");
        pickProfile(activity, MobiAudit.MENU_CERTIFICATIONS, 0);
        JsBridge bridge = bridge(activity);
        // For a profile picked from the list, the MAJ server is that profile's server URL.
        assertEquals(SERVER, bridge.getMAJServer());
        String body = "username=alice&password=secret";
        // The same endpoint as an absolute path, a relative path and a full URL must all reach the
        // profile's server.
        for (String url : new String[] { "/mobiaudit/GetMSPs.asp", "mobiaudit/GetMSPs.asp", SERVER + "/mobiaudit/GetMSPs.asp" }) {
            assertTrue(url, bridge.httpRequestPOST(url, body).contains("\"IdentityAlias\""));
        }
        // A request to the errorHandler path gives the page an empty string.
        assertEquals("", bridge.httpRequestPOST("/open/errorHandler.asp", body));

        // A session that cannot be renewed gets no retry: the page gets no answer, the error shows.
        ProfileManager.getInstance().getActiveProfiles().get(0).setPassword("changed");
        // testKillSession drops the session, and with the password changed the app cannot make a
        // new one.
        bridge.testKillSession();
        bridge.httpRequestPOSTAsync("/mobiaudit/CompleteCertification.asp", "SurveyInstanceID=A-1001");
        waitFor(() -> shown(activity, R.id.error_mask));
        // No script at all: the page's callback was never called.
        assertNull(lastScript(activity));
        // The certification never reached the server.
        assertEquals(0, serverState("alice").getAsJsonArray("certified").size());
    }
}
