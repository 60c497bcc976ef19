/*
 * Foreground service that writes location fixes to a per-profile tracking store. onCreate takes
 * the first active profile, makes sure it has a tracking database password, opens the store, logs
 * a fix marked S and calls startForeground; on any failure it stops itself. onStartCommand then
 * sets up the application's location tracker and registers this service as its listener, and
 * onLocationChanged logs at most one fix every nine minutes. startPending and stopPending are
 * flags that the next logLocation call consumes, so onDestroy's final fix is marked F before the
 * store is closed and the tracker stopped.
 */
package com.cylara.mobiaudit.tracking;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.storage.GeoTrackingDatabase;
import com.cylara.mobiaudit.storage.TrackingStore;

import java.util.ArrayList;
import java.util.Date;

public class GeoTrackingService extends Service implements LocationSource.OnLocationChangedListener {

	private Profile profile;
	private Date lastUpdate;

	private TrackingStore tracker;
	private boolean startPending;
	private boolean stopPending;

	private String localize(String key) {
		return LocalizationManager.getInstance().translate(key);
	}

	public static void doNothing() {
		return;
	}

	private void logLocation(Location location) {

		// Also covers the case where onCreate stopped early and later callbacks still arrive.
		if (profile == null || tracker == null) {
			Log.d("", "GT: logLocation: profile or db is null! returning ");
			return;
		}

		String state = "";
		if (startPending) {
			startPending = false;
			state = "S";
		}

		// Checked after the start flag, so when both are pending the row gets F and both flags are
		// cleared.
		if (stopPending) {
			stopPending = false;
			state = "F";
		}

		tracker.logLocation(location, state, null);

	}

	private void createNotificationChannel() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = getSystemService(NotificationManager.class);
			String channelName = localize("message_tracking_location").replace(
					"...", "");
			String id = "MA_GEO_TRACKING";
			NotificationChannel channel = new NotificationChannel(id,
					channelName, NotificationManager.IMPORTANCE_DEFAULT);
			manager.createNotificationChannel(channel);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		Log.d("", "GT: service onCreate!");

		// Set first so the fix logged at the end of onCreate is the one marked S.
		startPending = true;

		loadProfile();
		if (profile == null) {
			stopSelf();
			return;
		}

		if (profile.isGeoTrackingIsStoped()) {
			// Clearing the profile makes onStartCommand skip registering for location updates.
			profile = null;
			stopSelf();
			return;
		}

		createTracker();
		if (tracker == null) {
			stopSelf();
			return;
		}

		logCurrentLocation();

		createNotificationChannel();
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this, "MA_GEO_TRACKING")
				.setSmallIcon(R.drawable.stat_geo_tracking).setWhen(0)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(localize("message_tracking_location"));
		// The channel id passed to the builder must match the one created in
		// createNotificationChannel.
		startForeground(5466,
				mBuilder.build());

		super.onCreate();
	}

	private void logCurrentLocation() {

		logLocation(((MobiAuditApplication) getApplication()).locationTracker.getCurrentLocationN());
	}

	private void createTracker() {
		tracker = GeoTrackingDatabase.open(this, profile);

	}

	private void loadProfile() {
		ProfileManager pm = ProfileManager.getInstance();
		ArrayList<Profile> profiles = pm.getActiveProfiles();
		if (profiles.size() > 0) {
			profile = profiles.get(0);

			// The new password is saved through ProfileManager before createTracker passes the
			// profile to GeoTrackingDatabase.open.
			if (profile.getGeoTrackingDBPassword() == null) {
				profile.initGeoTrackingDBPassword();
				pm.save();
			}
		}

	}

	@Override
	public void onDestroy() {
		Log.d("", "GT: SERVICE onDestroy!");
		// Set before the final log so that last row is marked F; if the tracker never opened,
		// logLocation returns early.
		stopPending = true;

		logCurrentLocation();
		if (tracker != null) {
			tracker.close();
		}
		MobiAuditApplication app = (MobiAuditApplication) getApplication();

		app.locationTracker.setServiceChangeListener(null);
		app.locationTracker.stop();
		
		super.onDestroy();
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("", "GT: SERVICE onLocationChanged! ");

		Date now = new Date();
		// 1000 * 60 * 9 is 540000 ms; with the last log at 10:00, a fix at 10:05 is dropped and
		// one at 10:09 is logged.
		if (lastUpdate == null
				|| (now.getTime() - lastUpdate.getTime() >= 1000 * 60 * 9)) {

			lastUpdate = now;

			logLocation(location);

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("", "GT:  service start command");

		// A null profile means onCreate bailed out, so no location updates are requested.
		if (profile != null) {
			MobiAuditApplication app = (MobiAuditApplication) getApplication();

			LocationRequest l = LocationRequest.create();
			l.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			// Requests fixes every 5 minutes (300000 ms) and no faster than every 30 s; a
			// displacement of 0 keeps fixes coming even when stationary.
			l.setInterval(1000L * 60 * 5);
			l.setFastestInterval(1000L * 30);
			l.setSmallestDisplacement(0.0f);

			app.locationTracker.setmLocationRequest(l);
			app.locationTracker.setServiceChangeListener(this);
			app.locationTracker.start();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
