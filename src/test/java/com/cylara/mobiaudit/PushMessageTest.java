/*
 * Delivers push messages to the app the way the platform would: a GCM receive broadcast, then the
 * JobScheduler job that the broadcast left queued, run by hand against GcmIntentService with a
 * proxy job callback. Each test gets its own stub server and starts from two profiles set up in
 * @Before, alice active and bob not, which @After removes. Assertions look at posted
 * notifications, at the inbox after replaying a notification's tap intent, and at the
 * unregistrations the server has recorded.
 */
package com.cylara.mobiaudit;

import static com.cylara.mobiaudit.AddProfileTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.gcm.GcmIntentService;
import com.cylara.mobiaudit.inbox.SurveyInboxFragment;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.SurveyManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/** Push messages arrive as the system's GCM broadcast; the app answers with notifications or calls. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushMessageTest {

    /** A server of its own for each test, as one test assigns a survey. */
    @Rule
    public final StubServerRule server = new StubServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notifications;

    /**
     * Alice's profile is active, Bob's is not. Each test is a new process, so JobIntentService's
     * static enqueuers (holding the previous test's JobScheduler) are dropped.
     */
    @Before
    public void twoProfiles() throws Exception {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        notifications = app.getSystemService(NotificationManager.class);
        for (String name : new String[] {"alice", "bob"}) {
            // Ids equal the usernames, so a message can name a profile as profile_id alice or bob.
            Profile profile = new Profile(name, name.equals("alice") ? "secret" : "secret2", "https://customer.example");
            profile.setId(name);
            ProfileManager.getInstance().addProfile(profile);
        }
        // A single toggle leaves bob inactive while alice stays active.
        ProfileManager.getInstance().toggleActive("bob");
    }

    @After
    public void removeProfiles() {
        AddProfileTest.removeAllProfiles();
    }

    /**
     * The GCM broadcast for this package; then the system runs the job the receiver queued, handing
     * the service the message as its work.
     */
    private void push(Bundle message) throws Exception {
        // The broadcast is addressed to this package, carries the package as its category and
        // holds the message's strings as extras.
        Intent broadcast = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtras(message);
        app.sendBroadcast(broadcast);
        // Idling the main looper delivers the broadcast, so the job is queued before the scheduler
        // is read.
        ShadowLooper.idleMainLooper();

        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Takes the first pending job and checks that it targets GcmIntentService; cancelling it
        // empties the pending list, so the next push finds its own job at index 0.
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        assertEquals(GcmIntentService.class.getName(), job.getService().getClassName());
        scheduler.cancel(job.getId());

        final ConcurrentLinkedQueue<JobWorkItem> work = new ConcurrentLinkedQueue<>();
        // The single work item is a copy of the broadcast aimed at the job's service component.
        work.add(new JobWorkItem(new Intent(broadcast).setComponent(job.getService())));
        final AtomicBoolean done = new AtomicBoolean();
        // The proxy answers the service's callbacks: dequeueWork polls the queue and gets null
        // once the one item is taken, completeWork sets done, other boolean methods answer true
        // and the rest return null.
        final IJobCallback callback = (IJobCallback) Proxy.newProxyInstance(IJobCallback.class.getClassLoader(),
                new Class<?>[] {IJobCallback.class}, (proxy, method, args) -> {
                    if (method.getName().equals("completeWork")) {
                        done.set(true);
                    }
                    return method.getName().equals("dequeueWork") ? work.poll()
                            : method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        // Overriding queryLocalInterface makes the service side's asInterface get the proxy
        // directly instead of a remote stub.
        Binder callbackBinder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return callback;
            }
        };
        // The service is created through Robolectric and its job binder gets startJob as the
        // system would call it; only the callback binder, the job id and empty bundles are given,
        // and the other arguments are null, zero or false.
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class).create().get();
        IJobService.Stub.asInterface(service.onBind(new Intent())).startJob(new JobParameters(callbackBinder, null,
                job.getId(), new PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null));
        // The work runs off the test thread, so the test waits until completeWork has been called.
        waitFor(done::get);
    }

    private static Bundle message(String... keysAndValues) {
        Bundle message = new Bundle();
        // Arguments are taken in pairs, so message("profile_id", "alice", "survey_title", "Store
        // visit") gives two string extras; an odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return message;
    }

    /** What the stand-in server has recorded of the user's unregistrations. */
    private String unregistrations(String username) throws Exception {
        String state = IOUtils.toString(new URL("https://customer.example/stub/state"), StandardCharsets.UTF_8);
        // Returns the user's unregistrations array as JSON text, for example "[]" when none were
        // recorded.
        return JsonParser.parseString(state).getAsJsonObject().getAsJsonObject(username).get("unregistrations").toString();
    }

    @Test
    public void newSurveysMessageNotifiesAndItsTapSyncsTheInbox() throws Exception {
        JsonObject assigned = JsonParser.parseString("{\"SurveyInstanceID\":\"A-3001\",\"Name\":\"Store visit\",\"ProtoSurveyID\":\"P-100\","
                + "\"ClientID\":\"C-1\",\"LocationID\":\"L-12\",\"Location\":\"Main St\",\"dueInDays\":4,\"startInDays\":-1}").getAsJsonObject();
        // Assigned on the server before the push, so the sync started from the notification finds
        // it.
        server.stub.assignSurvey("alice", assigned);
        push(message("profile_id", "alice", "survey_title", "Store visit", "survey_location", "Main St"));

        Notification notification = shadowOf(notifications).getNotification(5321);
        // The title is fixed, and the text joins survey_title and survey_location with " - ".
        assertEquals("MobiAudit: New surveys available", shadowOf(notification).getContentTitle().toString());
        assertEquals("Store visit - Main St", shadowOf(notification).getContentText().toString());

        // Replaying the content intent opens MobiAudit as a tap would; the inbox must then reach
        // four rows, including the new A-3001.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        MobiAudit activity = Robolectric.buildActivity(MobiAudit.class, opened).setup().get();
        assertTrue(activity.currentFragment instanceof SurveyInboxFragment);
        // The tap syncs: the survey just assigned is listed with alice's others.
        waitFor(() -> ((SurveyInboxFragment) activity.currentFragment).getListAdapter() != null
                && ((SurveyInboxFragment) activity.currentFragment).getListAdapter().getCount() == 4);
        assertTrue(SurveyManager.getInstance().getSurveysCopy().stream().anyMatch(survey -> "A-3001".equals(survey.getId())));
    }

    @Test
    public void notificationBodyIsShownDeletedNoticeIgnoredInactiveProfileUnregistered() throws Exception {
        // A message with gcm.notification title and body is shown as sent, under a different
        // notification id from survey messages.
        push(message("gcm.notification.title", "Pay day", "gcm.notification.body", "Your pay is on its way"));
        Notification notification = shadowOf(notifications).getNotification(5322);
        assertEquals("Pay day", shadowOf(notification).getContentTitle().toString());
        assertEquals("Your pay is on its way", shadowOf(notification).getContentText().toString());

        push(message("message_type", "deleted_messages", "profile_id", "alice"));
        push(message("profile_id", "bob", "survey_title", "Store visit"));
        // Neither the deleted_messages notice for alice nor the survey message for inactive bob
        // posts a survey notification.
        assertNull(shadowOf(notifications).getNotification(5321));
        // The server records the unregistration asynchronously, so it is polled until bob's list
        // gains an entry of the expected form, while alice's stays empty.
        waitFor(() -> unregistrations("bob").startsWith("[\"1001 at "));
        assertEquals("[]", unregistrations("alice"));
    }

    @Test
    public void withInboxNotificationsOffTheInboxRefreshesQuietly() throws Exception {
        // commit writes synchronously, so the setting is in place before the activity and the push
        // read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_inbox_notifications", false).commit();
        final MobiAudit activity = Robolectric.buildActivity(MobiAudit.class).setup().get();

        push(message("profile_id", "alice", "survey_title", "Store visit"));

        // With the setting off, the open inbox refreshes in place to alice's three rows, with no
        // SyncDialog and no notification.
        waitFor(() -> ((SurveyInboxFragment) activity.currentFragment).getListAdapter() != null
                && ((SurveyInboxFragment) activity.currentFragment).getListAdapter().getCount() == 3);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SyncDialog"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
