/*
 * Robolectric tests of nearby opportunities. A profile is added and synced, and the boot broadcast
 * starts the geofencing service. Positions sent through the shadow LocationManager then drive
 * downloads, the nearest-opportunity notification and its updates. The notification opens the app
 * on the summary page; the apply screen is driven by calling its JavaScript interface directly and
 * passing its result back to the app. Other tests open the special pages from the inbox menus,
 * switch off or delete the profile and check the cache file, and move the main looper's clock
 * forward to cross the service's time limits.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AddProfileTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.webkit.WebView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.inbox.SurveyInboxFragment;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.opportunities.ApplyActivity;
import com.cylara.mobiaudit.opportunities.ApplyActivityJSStuff;
import com.cylara.mobiaudit.opportunities.OpportunityManager;
import com.cylara.mobiaudit.opportunities.OpportunitySummaryFragment;
import com.cylara.mobiaudit.opportunities.OppsSummaryJSStaff;
import com.cylara.mobiaudit.opportunities.geofencing.GeoFencingService;
import com.cylara.mobiaudit.geolocation.GeoBroker;
import com.cylara.mobiaudit.tracking.GeoTrackingService;

import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ListView;

import com.cylara.mobiaudit.common.ConfirmDialog;
import com.cylara.mobiaudit.dao.Script;
import com.cylara.mobiaudit.inbox.InstancesInboxFragment;
import com.cylara.mobiaudit.inbox.ScriptsInboxFragment;
import com.cylara.mobiaudit.model.SurveyManager;
import com.cylara.mobiaudit.settings.ProfileListFragment;
import com.cylara.mobiaudit.sync.SyncManager;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * Owen's phone: the geofencing service, started at boot, downloads the opportunities near him and
 * notifies the nearest; its notification opens the summary, from which he applies.
 * The service's clock is Robolectric's (its package is instrumented), so its waits can be skipped.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(instrumentedPackages = "com.cylara.mobiaudit.opportunities.geofencing")
public class OpportunitiesTest {

    /**
     * The same server rule for every test; one test also calls its after and before directly to
     * take the server down and bring it back.
     */
    @ClassRule
    public static final StubServerRule server = new StubServerRule();

    /**
     * Id under which notification and notified look up the service's notification in the shadow
     * NotificationManager.
     */
    private static final int NOTIFICATION_ID = 12352;

    @After
    public void removeProfiles() {
        AddProfileTest.removeAllProfiles();
        // The flag is static and would otherwise keep its value into the next test.
        GeoFencingService.notificationDeleted = false;
    }

    private static MobiAudit addOwen() throws Exception {
        final MobiAudit activity = AddProfileTest.submit("owen", "secret6");
        // Waits only for the inbox and the end of the sync, not for any row count.
        waitFor(() -> activity.currentFragment instanceof SurveyInboxFragment && !SyncManager.getInstance().running);
        return activity;
    }

    /** The phone boots with the geofencing preference on (its default): the service starts in the foreground. */
    private static GeoFencingService boot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Clearing earlier started services makes getNextStartedService below return the one
        // started by the boot broadcast.
        shadowOf(app).clearStartedServices();
        // setPackage limits the broadcast to the app's own receivers; idling the main looper
        // delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GeoFencingService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service on its own, so the controller creates it and
        // calls onStartCommand with flags 0 and start id 1.
        GeoFencingService service = Robolectric.buildService(GeoFencingService.class, started).create().startCommand(0, 1).get();
        // Play services' connection fails here; the broker falls back to the platform's providers.
        waitFor(() -> !shadowOf(locations()).getLocationUpdateListeners().isEmpty());
        assertEquals("Looking for nearby opportunities",
                shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        return service;
    }

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The phone reports a position, some seconds after the last. */
    private static void move(double lat, double lon, long secondsLater) {
        // Moves the main looper's clock forward by secondsLater first, running anything due by
        // then. The location then takes its times from the moved clock, so the service sees the
        // gap, and the final idle delivers the update.
        ShadowLooper.idleMainLooper(secondsLater, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(SystemClock.uptimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations()).simulateLocation(location);
        ShadowLooper.idleMainLooper();
    }

    private static Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(NOTIFICATION_ID);
    }

    private static String notified() {
        Notification notification = notification();
        // Null when nothing is posted under the id; otherwise the text as a String, which throws
        // NullPointerException if the text extra is missing.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Taps the apply button; the apply page loads and answers as the stand-in's page does. */
    private static String applyOnPage(MobiAudit activity, boolean accepted) throws Exception {
        // The click starts the apply screen for a result; the test builds that activity itself
        // from the recorded intent.
        activity.findViewById(R.id.buttonApply).performClick();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        ApplyActivity apply = Robolectric.buildActivity(ApplyActivity.class, started).setup().get();
        WebView page = apply.findViewById(R.id.webView1);
        // The wait ensures the WebView has been given a page before its JavaScript interface is
        // read.
        waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
        ApplyActivityJSStuff js = (ApplyActivityJSStuff) shadowOf(page).getJavascriptInterface("MobiAuditApply");
        // success and fail are the calls the page's script makes; either one must finish the
        // screen, as the assertion checks.
        if (accepted) {
            js.success();
        } else {
            js.fail();
        }
        assertTrue(apply.isFinishing());
        // receiveResult hands the apply screen's result code and intent back to the app, as the
        // platform would after the screen finishes; the method returns the page's last loaded URL.
        shadowOf(activity).receiveResult(started, shadowOf(apply).getResultCode(), shadowOf(apply).getResultIntent());
        return shadowOf(page).getLastLoadedUrl();
    }

    /** Picks the menu item of the shown inbox level; returns the page the special page screen loads. */
    private static String specialPage(MobiAudit activity, int menuId) throws Exception {
        ShadowLooper.idleMainLooper();
        // performIdentifierAction returns true only when the toolbar's menu holds an item with
        // menuId and that item handled the action.
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertTrue(bar.getMenu().performIdentifierAction(menuId, 0));
        ApplyActivity page = Robolectric.buildActivity(ApplyActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.webView1);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static String alias() {
        // The first active profile's cached identity alias, which every expected page URL ends
        // with.
        return ProfileManager.getInstance().getActiveProfiles().get(0).getCachedIdentityAlias();
    }

    private static String cacheFile() throws Exception {
        // Reads the app's private file named opportunities in full; openFileInput throws
        // FileNotFoundException if the file does not exist.
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().openFileInput("opportunities")) {
            return IOUtils.toString(in, "UTF-8");
        }
    }

    @Test
    public void bootStartsTheService() throws Exception {
        // Only the checks inside boot apply here: the service starts, falls back to the platform's
        // location and shows its foreground text.
        addOwen();
        boot();
    }

    /** The app start runs geofencing (the application's) beside geo tracking (the launcher's): each has its own broker. */
    @Test
    public void geofencingAndTrackingEachReceiveThePositions() throws Exception {
        addOwen();
        // Building the launcher activity starts the services. The loop drains every
        // started-service intent and runs only the two it knows, keeping tracking's controller so
        // it can be destroyed later.
        Robolectric.buildActivity(MobiAudit.class).setup();
        ServiceController<GeoTrackingService> tracking = null;
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (GeoTrackingService.class.getName().equals(started.getComponent().getClassName())) {
                tracking = Robolectric.buildService(GeoTrackingService.class, started).create().startCommand(0, 1);
            } else if (GeoFencingService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(GeoFencingService.class, started).create().startCommand(0, 1);
            }
        }
        // Two onConnectionFailed logs from GeoBroker show that both brokers have fallen back, so
        // both services get the position that follows.
        waitFor(() -> ShadowLog.getLogsForTag(GeoBroker.class.getName()).stream()
                .filter(log -> log.msg.contains("onConnectionFailed")).count() == 2);

        move(40.4001211, -3.7051029, 0);
        waitFor(() -> notified() != null);
        // The download near the first position caches two opportunities, and the tracked points
        // hold that one position.
        assertEquals(2, OpportunityManager.getInstance().getCachedOpportunities().size());
        String owenId = ProfileManager.getInstance().getActiveProfiles().get(0).getId();
        assertEquals("S@0.0 @40.4001211 ", GeoTrackingTest.points(owenId));

        // Tracking stops; geofencing goes on.
        tracking.destroy();
        // After tracking is destroyed the notification still changes, shown by the new distance.
        move(40.4131211, -3.7051029, 30);
        assertEquals("Cafe Centro \nDistance: 0.69 mi", notified());
    }

    @Test
    public void notifiedOpportunityShowsItsSummaryAndIsAppliedForOnce() throws Exception {
        addOwen();
        boot();
        move(40.4001211, -3.7051029, 0);
        waitFor(() -> notified() != null);

        // The notification opens the app on the opportunity's summary, which its page loads from the server.
        MobiAudit activity = Robolectric.buildActivity(MobiAudit.class, shadowOf(notification().contentIntent).getSavedIntent()).setup().get();
        assertTrue(activity.currentFragment instanceof OpportunitySummaryFragment);
        WebView page = activity.findViewById(R.id.webView);
        assertEquals("file:///android_asset/www/opportunities/oppsSummary.html", shadowOf(page).getLastLoadedUrl());
        // Opening and closing the asset checks that the page the WebView loaded exists among the
        // app's assets.
        activity.getAssets().open("www/opportunities/oppsSummary.html").close();
        OppsSummaryJSStaff summary = (OppsSummaryJSStaff) shadowOf(page).getJavascriptInterface("MobiAudit");
        // Called directly, as the page's script would call it; the answer comes later, so the wait
        // polls for the summaryLoaded call loaded into the page.
        summary.getSummaryXML();
        waitFor(() -> "javascript:summaryLoaded()".equals(shadowOf(page).getLastLoadedUrl()));
        String xml = summary.getTheSummaryString();
        assertTrue(xml, xml.contains("<name>Coffee Check</name>") && xml.contains(">Cafe Centro, Madrid</location>"));

        // The apply page opens with the identity alias; a failed application leaves the opportunity open.
        String url = applyOnPage(activity, false);
        assertEquals("https://customer.example/mobiaudit/Proxy.asp?proxyCommand=applyforopp&InstanceID=O-7001&IdentityAlias=" + alias(), url);
        // The application's static mailboxRow still reports not applied after the failed attempt.
        assertFalse(MobiAuditApplication.mailboxRow.getApplyed());
        applyOnPage(activity, true);
        assertEquals("Application sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(OpportunityManager.getInstance().getCachedOpportunities().get(0).getApplyed());

        // Applying again is refused on the spot.
        activity.findViewById(R.id.buttonApply).performClick();
        // Null means that no activity was started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("You have already applied.", ShadowToast.getTextOfLatestToast());
    }

    /** The summary fails while the server is unreachable and is fetched on the next try; a refused application shows the page's message. */
    @Test
    public void failedSummaryIsFetchedAgainAndARefusedApplicationShowsItsMessage() throws Throwable {
        addOwen();
        boot();
        move(40.4001211, -3.7051029, 0);
        waitFor(() -> notified() != null);
        MobiAudit activity = Robolectric.buildActivity(MobiAudit.class, shadowOf(notification().contentIntent).getSavedIntent()).setup().get();
        OppsSummaryJSStaff summary = (OppsSummaryJSStaff) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("MobiAudit");
        // after takes the rule's server down before the first summary request, and before starts
        // it again afterwards.
        server.after();
        summary.getSummaryXML();
        // Any javascript: URL shows that the app has answered the page; with the server down no
        // summary was stored, so getTheSummaryString is null.
        waitFor(() -> shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl().startsWith("javascript:"));
        assertNull(summary.getTheSummaryString());
        server.before();
        // The page's script asks on its own thread.
        Thread script = new Thread(summary::getSummaryXML);
        // join makes the call on the script thread return before the wait; the summary can arrive
        // later, which the wait covers.
        script.start();
        script.join();
        waitFor(() -> summary.getTheSummaryString() != null);
        assertTrue(summary.getTheSummaryString().contains("<name>Coffee Check</name>"));

        // The apply page's script reports a refusal; OK closes the page.
        activity.findViewById(R.id.buttonApply).performClick();
        ApplyActivity apply = Robolectric.buildActivity(ApplyActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        ApplyActivityJSStuff js = (ApplyActivityJSStuff) shadowOf((WebView) apply.findViewById(R.id.webView1)).getJavascriptInterface("MobiAuditApply");
        // The JSON argument carries the message the app must show in its error dialog, and the
        // call comes from a thread other than the main one.
        script = new Thread(() -> js.fail("{\"message\":\"The job is taken.\"}"));
        script.start();
        script.join();
        // Idling runs the dialog work that the other thread's call posted to the main looper.
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The job is taken.", shadowOf(error).getMessage().toString());
        // In this dialog OK is the negative button.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(apply.isFinishing());
    }

    @Test
    public void scriptsAndInstancesListsOpenTheirSpecialPages() throws Exception {
        final MobiAudit activity = AddProfileTest.submit("alice", "secret");
        waitFor(() -> activity.currentFragment instanceof SurveyInboxFragment && !SyncManager.getInstance().running
                && ((SurveyInboxFragment) activity.currentFragment).getListAdapter().getCount() == 3);
        // As the projects level does for its first row; then the sample points level's first row.
        SurveyManager.getInstance().setProject(SurveyManager.getInstance().getProjects().get(0));
        activity.openLevel(0);
        ListView points = ((ListFragment) activity.currentFragment).getListView();
        // populateItems lays out the rows, so getChildAt(0) returns the first row instead of null.
        shadowOf(points).populateItems();
        points.performItemClick(points.getChildAt(0), 0, 0);
        assertTrue(activity.currentFragment instanceof ScriptsInboxFragment);

        // All three pages share this base and end with the identity alias; the parameter names and
        // their case differ from page to page.
        String server = "https://customer.example/document.asp?";
        String backCheck = specialPage(activity, R.id.backcheck_button_menu);
        assertEquals(server + "id=12380&MystClientID=C-1&MystLocationStoreID=L-10&IdentityAlias=" + alias(), backCheck);
        assertEquals(server + "alias=quota.structure.edit&clientid=C-1&objType=L&objID=L-10&IdentityAlias=" + alias(),
                specialPage(activity, R.id.quota_report_button_menu));
        assertEquals(server + "alias=ifield.clt.self.assign&clientId=C-1&storeId=L-10&identityAlias=" + alias(),
                specialPage(activity, R.id.self_assign_button_menu));

        // As the scripts level does for a script with several instances.
        Script script = SurveyManager.getInstance().getScripts().get(0);
        SurveyManager.getInstance().setScript(script);
        // At level 2 the quota report also carries fid, the chosen script's id.
        activity.openLevel(2);
        assertTrue(activity.currentFragment instanceof InstancesInboxFragment);
        assertEquals(server + "alias=quota.structure.edit&clientid=C-1&objType=L&objID=L-10&fid=" + script.getId() + "&IdentityAlias=" + alias(),
                specialPage(activity, R.id.quota_report_button_menu));
    }

    @Test
    public void switchingOffOrDeletingTheProfileDropsItsOpportunities() throws Exception {
        final MobiAudit activity = addOwen();
        String owenId = ProfileManager.getInstance().getActiveProfiles().get(0).getId();
        boot();
        move(40.4001211, -3.7051029, 0);
        waitFor(() -> notified() != null);
        assertEquals(2, OpportunityManager.getInstance().getCachedOpportunities().size());
        assertTrue(cacheFile().contains(owenId));

        // Menu.FIRST + 1 opens the profile list. The first row's status switch turns the profile
        // off, and its opportunities leave both memory and the cache file without any wait.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        ListView profiles = ((ProfileListFragment) activity.currentFragment).getListView();
        shadowOf(profiles).populateItems();
        profiles.getChildAt(0).findViewById(R.id.status_switch).performClick();
        assertEquals(0, OpportunityManager.getInstance().getCachedOpportunities().size());
        assertFalse(cacheFile().contains(owenId));

        // Switched on again, the next download (the cache is half a day old) brings them back; deleting drops them.
        shadowOf(profiles).populateItems();
        profiles.getChildAt(0).findViewById(R.id.status_switch).performClick();
        // 13 * 60 * 60 is 46800 s, 13 hours, which is past the half-day cache age, so this move
        // downloads again.
        move(40.4101211, -3.7051029, 13 * 60 * 60);
        waitFor(() -> OpportunityManager.getInstance().getCachedOpportunities().size() == 2);
        // Clicking the row selects the profile for the delete menu item, and the ConfirmDialog's
        // positive button confirms the deletion; the wait covers deletion finishing after the
        // click.
        profiles.performItemClick(profiles.getChildAt(0), 0, 0);
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("confirmDialog") instanceof ConfirmDialog);
        ((AlertDialog) ((ConfirmDialog) activity.getSupportFragmentManager().findFragmentByTag("confirmDialog")).getDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ProfileManager.getInstance().getProfileCount() == 0);
        assertFalse(cacheFile().contains(owenId));
    }

    @Test
    public void distancesAndCacheAgeDecideWhatIsNotifiedAndDownloaded() throws Exception {
        addOwen();
        String owenId = ProfileManager.getInstance().getActiveProfiles().get(0).getId();
        boot();
        move(40.4001211, -3.7051029, 0);
        waitFor(() -> notified() != null);
        // The title is the app's name followed by ": Opportunity nearby".
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name) + ": Opportunity nearby",
                notification().extras.getString(Notification.EXTRA_TITLE));
        // Positions within 25 s of the last one, and moves under 0.01 mi, are ignored.
        move(40.4231211, -3.7051029, 10);
        move(40.4002211, -3.7051029, 30);
        // Both moves were dropped. The first came 10 s after the last position; the second is
        // 0.0001 degrees of latitude, about 0.007 mi, from the last accepted one. So the first
        // distance, 1.59 mi, remains.
        assertEquals("Cafe Centro \nDistance: 1.59 mi", notified());
        // Nearer to the same opportunity, the distance is updated silently (a new one sounds and clears on a tap).
        move(40.4131211, -3.7051029, 30);
        assertEquals("Cafe Centro \nDistance: 0.69 mi", notified());
        // FLAG_AUTO_CANCEL is clear on the updated notification.
        assertEquals(0, notification().flags & Notification.FLAG_AUTO_CANCEL);

        // Dismissed, it stays away while the same opportunity is the nearest...
        notification().deleteIntent.send();
        ShadowLooper.idleMainLooper();
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        move(40.4181211, -3.7051029, 30);
        assertNull(notified());
        // ...and another one nearer (within 3 mi) is notified anew.
        move(40.4611211, -3.7051029, 30);
        assertEquals("Kiosk Norte \nDistance: 1.38 mi", notified());
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification().flags & Notification.FLAG_AUTO_CANCEL);
        // More than 3 mi from it, the notification goes; the cafe is over 3 mi away too.
        move(40.5311211, -3.7051029, 30);
        assertNull(notified());

        // Over 75 mi from the last download, the opportunities there are downloaded.
        move(39.4799, -0.3763, 30);
        waitFor(() -> notified() != null);
        assertEquals("Cafe del Puerto \nDistance: 0.69 mi", notified());
        // Without a cache nothing is found nearby until the cache is half a day old.
        OpportunityManager.getInstance().removeProfileOpportunities(owenId);
        move(39.4749, -0.3763, 30);
        assertEquals("Cafe del Puerto \nDistance: 0.69 mi", notified());
        move(39.4739, -0.3763, 12 * 60 * 60);
        waitFor(() -> "Cafe del Puerto \nDistance: 0.28 mi".equals(notified()));
    }
}
