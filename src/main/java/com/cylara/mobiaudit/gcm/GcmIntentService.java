/*
 * Handles queued push messages in the background. Only regular messages with non-empty extras
 * reach handleMessage. If inbox notifications are turned off in preferences, it defers to
 * MobiAudit.handleSilentMessage. Messages carrying a notification body become an inbox
 * notification. Otherwise the profile named by profile_id is loaded: an inactive profile triggers
 * an unregister request on a background task, and an active one gets a new-survey notification.
 * Both notifications use one channel and open MobiAudit with an extra that tells which kind was
 * tapped.
 */
package com.cylara.mobiaudit.gcm;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.NEWmobiAudit.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.util.HttpFileClient;
import com.cylara.mobiaudit.util.StringUtils;

import java.util.Locale;

public class GcmIntentService extends JobIntentService {
    private static final String TAG = GcmIntentService.class.getCanonicalName();
    /**
     * Uptime of the last survey notification, shared by every instance in the process; null until
     * the first one.
     */
    private static Long lastNotificationTime;

    private String translate(String key) {
        return LocalizationManager.getInstance().getString(key);
    }

    public static void enqueueMessage(Context context, Intent message) {
        // Queues the intent under fixed job id 50; JobIntentService expects the same id for every
        // enqueue of this service class.
        enqueueWork(context, GcmIntentService.class, 50, message);
    }

    /**
     * Title and body come from the message's notification keys; the fixed id 5322 makes each new
     * inbox notification replace the previous one.
     */
    private void showInboxNotification(Bundle message) {
        createNotificationChannel();

        // Both notification kinds share one channel id, which createNotificationChannel creates
        // first on API 26 and above.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MA_INBOX_NOTIFICATIONS")
                .setSmallIcon(R.drawable.stat_new_survey)
                .setContentTitle(message.getString("gcm.notification.title"))
                .setContentText(message.getString("gcm.notification.body"));

        Intent intent = new Intent(this, MobiAudit.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRAKEY_BACK_FROM_CUSTOM_NOTIFICATION", true);
        intent.putExtras(bundle);

        // Uses the same request code and target activity as the survey notification, and
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent with these.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        {
            int NOTIFICATION_ID = 5322;
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mNotifyMgr.notify(NOTIFICATION_ID, builder.build());
        }
    }

    private void showSurveyNotification(String longTitle, String shortTitle) {
        createNotificationChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MA_INBOX_NOTIFICATIONS")
                .setSmallIcon(R.drawable.stat_new_survey)
                .setContentTitle(longTitle)
                .setContentText(shortTitle);

        long now = SystemClock.uptimeMillis();
        // Play the sound at most once a minute
        if (lastNotificationTime == null || now - lastNotificationTime >= 60 * 1000) {
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_NOTIFICATION);
            builder.setAutoCancel(true);
        }

        lastNotificationTime = now;

        Intent intent = new Intent(this, MobiAudit.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("EXTRAKEY_BACK_FROM_NOTIFICATION", true);
        intent.putExtras(bundle);

        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // A fixed id distinct from the inbox's 5322, so at most one survey and one inbox
        // notification show, each replacing its predecessor.
        int notifyId = 5321;

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        mNotifyMgr.notify(notifyId, builder.build());
    }

    private void handleMessage(Intent intent) {
        Context context = MobiAuditApplication.getAppContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Notifications count as enabled when the preference was never set.
        boolean notificationsEnabled = sharedPreferences.getBoolean("pref_inbox_notifications", true);

        if (!notificationsEnabled) {
            MobiAudit.handleSilentMessage();
            return;
        }

        String profileId = intent.getStringExtra("profile_id");
        Bundle message = intent.getExtras();
        // A message with a notification body is shown as an inbox notification without any profile
        // lookup.
        if (message.containsKey("gcm.notification.body")) {
            showInboxNotification(message);
            return;
        }

        Log.w(TAG, "GCM: onMessage e- " + message);

        ProfileManager pm = ProfileManager.getInstance();
        // Profiles are loaded before the lookup, and a profile id that isn't found ends handling
        // with no notification.
        pm.load();
        final Profile p = pm.getProfileById(profileId);

        Log.w(TAG, "GCM: onMessage p - " + p);

        if (p == null) return;

        // For an inactive profile it posts the URL-encoded username and password with application
        // 1001 to the profile's server off the worker thread, logs the reply, and shows no
        // notification.
        if (!p.getActive()) {
            AsyncTask<Void, Void, Void> unregister = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {

                    HttpFileClient emServer = new HttpFileClient();
                    emServer.setUrl(String.format(Locale.US, "%s/mobiaudit/UnregisterNotification.asp",
                            p.getUrl()));
                    String post_body = String.format(Locale.US, "username=%s&password=%s&application=1001",
                            StringUtils.urlEncode(p.getUsername()), StringUtils.urlEncode(p.getPassword()));

                    emServer.setBody(post_body);

                    String result = emServer.postTextWithRetry();
                    Log.w(TAG, "GCM: unregister result- " + result);
                    return null;
                }
            };

            // From Honeycomb on, the task is sent to the parallel thread pool rather than the
            // default executor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                unregister.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                unregister.execute();
            }

            return;
        }

        String surveyTitle = intent.getStringExtra("survey_title");
        String surveyLocation = intent.getStringExtra("survey_location");

        // Empty strings replace missing extras so the text reads e.g. "Title - " instead of
        // containing "null".
        if (surveyTitle == null) surveyTitle = "";
        if (surveyLocation == null) surveyLocation = "";

        showSurveyNotification(getString(R.string.app_name) + ": " + this.translate("R.string.message_gcm_new_surveys"), surveyTitle + " - " + surveyLocation);
    }

    /**
     * Runs before every notification; on API 26 and above it creates the channel under the same id
     * each time, refreshing its translated name and description.
     */
    @TargetApi(26)
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channel to show notifications.
            String channelId = "MA_INBOX_NOTIFICATIONS";
            String channelName = this.translate("title_settings_inbox_notification");
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);

            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(this.translate("title_sub_settings_inbox_notification"));
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        // Empty extras are dropped; send-error and deleted message types reach the check but do
        // nothing.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type; only regular messages
             * are handled, all other message types are ignored.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                handleMessage(intent);
            }
        }
    }
}
