/*
 * Runs as a foreground service whose ongoing notification shows that a survey is being completed,
 * and tapping the notification returns to SurveyActivity. All the work happens in onCreate, which
 * creates the notification channel on Android 8.0 and later, builds the notification and calls
 * startForeground. The service is started rather than bound, and it keeps the default start
 * behaviour.
 */
package com.cylara.mobiaudit.survey;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.model.LocalizationManager;

public class HeartBeatService extends Service {

	private static final String TAG = HeartBeatService.class.getName();

	private String translate(String key) {
		return LocalizationManager.getInstance().getString(key);
	}

	private void createNotificationChannel() {
		// Notification channels exist only from API 26; the channel id must match the one given to
		// the builder in onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"MA_SURVEY_HEARTBEAT",
					translate("title_survey_completing_service"),
					NotificationManager.IMPORTANCE_DEFAULT
			);
			channel.setDescription(translate("title_survey_completing_service_sub"));
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Returning null means clients cannot bind to this service, so it can only be started.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "SERVICE onCreate!");
		createNotificationChannel();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MA_SURVEY_HEARTBEAT")
				.setSmallIcon(R.drawable.stat_completing)
				.setWhen(0L)
				.setContentTitle(getString(R.string.app_name) + ": " + translate("R.string.title_survey_completing_service"))
				.setContentText(translate("R.string.title_survey_completing_service_sub"));

		// The boolean extra tells SurveyActivity it was opened from this notification;
		// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
		// 0.
		Intent intent = new Intent(this, SurveyActivity.class);
		intent.putExtra("EXTRAKEY_BACK_FROM_SURVEY_HEARTBEAT", true);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(pendingIntent);

		// Because this call is in onCreate, the notification is posted once per service instance,
		// not once per start command.
		startForeground(8465, builder.build());

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "SERVICE onDestroy!");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

}
