/*
 * Runs as a foreground service that follows the device location and notifies the user of the
 * nearest cached opportunity. onStartCommand hands a location request to the application's
 * location manager with this service as listener, and every fix goes through updateGeoFencing.
 * That method drops fixes under 25 seconds apart and starts a download on the first fix, after 12
 * hours, or after moving over 75 from the download point. Otherwise it checks the cache when the
 * device moved over 0.01. The listener callback onProfileUpdate also runs checkForNearBy, and the
 * static notificationDeleted flag is shared with GeoFencingNotificationDeletedBroadcastReceiver.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.NEWmobiAudit.R;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.opportunities.OpportunityManager;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.util.GeoUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class GeoFencingService extends Service implements LocationSource.OnLocationChangedListener, OpportunityManager.Listener {
    private static final String className = GeoFencingService.class.getCanonicalName();
    /**
     * Singleton fetched in onCreate; startDownload registers this service as its listener and
     * onDestroy clears it.
     */
    private OpportunityManager opportunityRepository;


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service only runs in started mode.
        return null;
    }

    /**
     * Notification channels exist only from API 26 on, so older versions skip this and the
     * "MA_GEO_FENCING" id given to the builders has no effect there. Both the foreground
     * notification and the opportunity notification post to this channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = translate("settings_geofence");
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("MA_GEO_FENCING", name, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
        Log.d("GEO# ", "SERVICE onCreate!");
        opportunityRepository = OpportunityManager.getInstance();
        createNotificationChannel();
        // The persistent notification a foreground service needs; setWhen(0L) gives it a zero
        // timestamp.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MA_GEO_FENCING")
                .setSmallIcon(R.drawable.stat_geofencing)
                .setWhen(0L)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(translate("R.string.title_oppos_service_sub"));

        Intent resultIntent = new Intent(this, MobiAudit.class);

        // Carries the same BACK_FROM_GEO_FENCING extra that the opportunity notification sets.
        resultIntent.putExtra("com.NEWmobiAudit.BACK_FROM_GEO_FENCING", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
        builder.setContentIntent(pendingIntent);

        int GF_SERVICE_NOTIFICATION_ID = 5465;
        // startForeground has to follow soon after the startForegroundService call the boot
        // receiver makes, or Android 8+ stops the app. Id 5465 differs from the opportunity
        // notification's 12352, so neither notification replaces the other.
        startForeground(GF_SERVICE_NOTIFICATION_ID, builder.build());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        MobiAuditApplication app = (MobiAuditApplication) getApplication();
        LocationRequest request = LocationRequest.create();
        request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Values are in milliseconds: 3*60*1000 = 180000 (three minutes) normally and 60000 (one
        // minute) at the fastest. Fixes closer than 10 metres to the previous one are not
        // delivered.
        request.setInterval(3*60*1000L);
        request.setFastestInterval(1*60*1000L);
        request.setSmallestDisplacement(10.0F);
        app.locationManager.setmLocationRequest(request);
        // Makes the location manager call onLocationChanged; onDestroy unregisters it.
        app.locationManager.setServiceChangeListener(this);
        // Each start command rebuilds the request and calls start again, so a repeated start
        // reconfigures the same manager.
        app.locationManager.start();
        Log.d("GEO# ", "GF service start command");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d("GEO# ", "SERVICE onDestroy!");
        MobiAuditApplication app = (MobiAuditApplication) getApplication();
        // The listeners are cleared before stopping so no update reaches a destroyed service.
        app.locationManager.setServiceChangeListener(null);
        opportunityRepository.setListener(null);
        app.locationManager.stop();
        super.onDestroy();
    }

    /**
     * Time of the last processed fix in milliseconds; 0 means none yet, which lets the first fix
     * bypass the 25 second throttle.
     */
    long lastUpdateTime = 0;
    /**
     * These two identify the opportunity last notified, and checkForNearBy compares against them
     * to tell a refresh from a new find. Both start null.
     */
    private String profileId;
    private String surveyInstanceId;


    /**
     * Row behind the current notification, kept for the 3 mile cancel check in updateGeoFencing.
     */
    private MailboxRow nearestRow;
    /**
     * Last position that triggered a download or a cache check; null until the first fix.
     */
    Location lastLocation;
    /**
     * Position of the latest download. Every startDownload call follows an assignment to
     * lastLocation, so this is non-null whenever lastLocation is.
     */
    Location downloadLocation;
    /**
     * Wall clock time of the latest download, used for the 12 hour refresh.
     */
    private long lastDownloadTime = 0;

    @Override
    public void onLocationChanged(Location newLocation) {
        updateGeoFencing(newLocation);
    }


    private void updateGeoFencing(final Location newLocation)
	{
	    Log.d("GEO# ", "FENCING updateGeoFancing!"+newLocation.getLatitude()+"/"+newLocation.getLongitude());


        long currTime = System.currentTimeMillis();

        // With fixes at 0 s, 20 s and 30 s, the 20 s fix is dropped and the 30 s fix is processed.
        // lastUpdateTime only moves on fixes that pass.
        if (lastUpdateTime > 0 && currTime - lastUpdateTime < 25 * 1000) {
            Log.d("GEO# ", "FENCING min intercal check true!");
            return;
        }
        lastUpdateTime = currTime;

        //check if we moved more the 3 miles away for current gf
        if(nearestRow!=null)
        {
            LatLng nearestLatLng = nearestRow.getLatLng();
            double distanceNotified = GeoUtils.distanceBetweenLatLngs(new LatLng(newLocation.getLatitude(), newLocation.getLongitude()), nearestLatLng);
            // nearestRow is not cleared after cancelling, so every later processed fix over 3 away
            // cancels again until a new nearest row is notified.
            if(distanceNotified>3) {
                Log.d("GEO# ", "FENCING distanceNotified: " + distanceNotified+" "+newLocation.getLatitude() + "/" + newLocation.getLongitude()+" "+nearestLatLng);
                cancelNotification();
            }
        }


        //save last position if not set
        if (lastLocation == null) {
            lastLocation = newLocation;

            Log.d("GEO# ", "FENCING first start download!");
            //first download, always
            startDownload(newLocation);
            return;
        }


        //check if local cache is to old
        if (currTime - lastDownloadTime > (long) 12 * 60 * 60 * 1000) {

            Log.d("GEO# ", "FENCING too old, download!");
            //too old, re-download
            lastLocation = newLocation;
            startDownload(newLocation);
            return;
        }


        //check if we moved enough for a re-download,
        double distanceMilesMovedDownloadCheck = GeoUtils.distanceBetweenLocations(newLocation, downloadLocation);
        // The distance is measured from the download point, not from lastLocation, so many small
        // moves still add up to a re-download.
        if (distanceMilesMovedDownloadCheck > 75) {
            lastLocation = newLocation;
            Log.d("GEO# ", "FENCING moved enoght, download!");
            //moved quite enoght, a re-download
            startDownload(newLocation);
            return;
        }


        //check if we moved
        double distanceMilesMovedCheck = GeoUtils.distanceBetweenLocations(newLocation, lastLocation);
        // Below 0.01 neither the cache check nor the lastLocation update happens, so small moves
        // accumulate until one check crosses the threshold.
        if (distanceMilesMovedCheck > 0.01) {
            //we changed our location
            lastLocation = newLocation;
            Log.d("GEO# ", "FENCING moved, check cache! distance " + distanceMilesMovedCheck);

            //the list is cached, just compare locations
            checkForNearBy(lastLocation);
        } else {
            Log.d("GEO# ", "FENCING have not moved enoght!");
        }
	}

    /**
     * Up to two decimals with no trailing zeros: 1.236 gives "1.24" and 2.0 gives "2".
     */
    DecimalFormat distanceFormat = new DecimalFormat("#.##");


    /**
     * Static so the delete receiver can set it without a reference to the service. It is reset to
     * false when a different opportunity is notified.
     */
    public static boolean notificationDeleted = false;

    /**
     * Posts or replaces notification 12352 for the given row. notify true adds the default sound
     * and auto-cancel on tap and is used for a newly found opportunity; false gives a silent
     * refresh of the same one.
     */
    private void showNotification(MailboxRow nearest, double distanceMilesCheck, boolean notify)
	{
        if (nearest == null) return;
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this, "MA_GEO_FENCING");
        String locationName = nearest.getLocationName();
        if(locationName==null) locationName = "";
        // Concatenation turns the fromHtml result into plain text; trim drops the leading space
        // and newline when the name is empty.
        String text = Html.fromHtml(locationName)
                + " \n" + translate("R.string.oppos_distance") + " " + distanceFormat.format(distanceMilesCheck) + " " + translate("R.string.miles_short");
        text = text.trim();
        notiBuilder
				.setSmallIcon(R.drawable.stat_oo_found)
				.setContentTitle(getString(R.string.app_name)+": "+translate("R.string.title_oppos_service_notification"))
				.setContentText(text);

        if(notify) {
            notiBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, AudioManager.STREAM_NOTIFICATION).setAutoCancel(true);
		}

		Intent resultIntent = new Intent(this, MobiAudit.class);

		LatLng locationLatLng = nearest.getLatLng();

		Bundle extras = new Bundle();
		// The opportunity's coordinates reach MobiAudit as extras.
		extras.putDouble("com.NEWmobiAudit.EXTRAKEY_GEO_LAT123", locationLatLng.latitude);
		extras.putDouble("com.NEWmobiAudit.EXTRAKEY_GEO_LON432", locationLatLng.longitude);
		extras.putBoolean("com.NEWmobiAudit.BACK_FROM_GEO_FENCING", true);
		resultIntent.putExtras(extras);
		// FLAG_UPDATE_CURRENT rewrites the extras of an existing matching PendingIntent, so a tap
		// delivers the latest coordinates.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notiBuilder.setContentIntent(pendingIntent);


        Intent dismissIntent = new Intent(getApplicationContext(), GeoFencingNotificationDeletedBroadcastReceiver.class); // A Broadcast Star Intent as a base
        // Swiping the notification away fires GeoFencingNotificationDeletedBroadcastReceiver,
        // which sets notificationDeleted.
        PendingIntent pendingDismissIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, dismissIntent, 0);
        notiBuilder.setDeleteIntent(pendingDismissIntent);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Same id as in cancelNotification, so each call replaces the single opportunity
        // notification.
        int GF_NOTIFICATION_ID = 12352;
        notificationManager.notify(GF_NOTIFICATION_ID, notiBuilder.build());
	}

    private String translate(String key)
	{
		// Keys go to LocalizationManager exactly as given, including the "R.string." prefix most
		// callers use.
		return LocalizationManager.getInstance().getTranslation(key);

	}
	private void cancelNotification()
	{
		//remove if exists
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int GF_NOTIFICATION_ID = 12352;
        // Called when the device is over 3 away from nearestRow; cancelling an id that is not
        // shown does nothing.
        notificationManager.cancel(GF_NOTIFICATION_ID);

	}

	// notifies about the nearest cached opportunity within 3 miles of the location
	private void checkForNearBy(Location newLocation)
	{
		// The list is used without a null check, since its size is logged below.
		ArrayList<MailboxRow> nearbyOpps = opportunityRepository.getCachedOpportunities();

		MailboxRow nearest = null;
		// distance from the current location
        double distanceMilesCheck = 13; //we start with 13 as reference


        Log.d("GEO# ", "FENCING checkForNearBy! count "+nearbyOpps.size());
		for(MailboxRow opp : nearbyOpps)
		{
			LatLng oppLatLng = opp.getLatLng();

            LatLng newLatLng = new LatLng(newLocation.getLatitude(), newLocation.getLongitude());
            double distance = GeoUtils.distanceBetweenLatLngs(newLatLng, oppLatLng);

			// Keeps the smallest distance under 3. The start value of 13 is above any such
			// distance, so the first row under 3 is always taken. Example: distances 2.5, 4, 1.2
			// leave nearest at 1.2.
			if(distance<3.0 && distanceMilesCheck>distance)
			{
				distanceMilesCheck = distance;
				nearest = opp;
			}
		}
		// Only rows under 3 are ever chosen, so this returns exactly when no row qualified, and
		// any notification already shown is left as it is.
		if(nearest==null || distanceMilesCheck>=3.0)
		{
			return; //no notification
		}
        // The same profile and survey instance as last time means a refresh. While profileId is
        // still null, String.equals gives false, so the first match counts as new.
        if (nearest.getProfileId().equals(this.profileId) && nearest.getSurveyInstanceId().equals(this.surveyInstanceId)) {
            // A dismissed notification stays dismissed for that opportunity, and nearestRow keeps
            // its old value.
            if (notificationDeleted) {
                Log.d("GEO# ", "FENCING checkForNearBy! notification was deleted, won't update");
            } else {
                nearestRow = nearest;
                showNotification(nearest, distanceMilesCheck, false);
                Log.d("GEO# ", "FENCING checkForNearBy! updated OO" + nearest.getLatLng());
            }
        } else {
            profileId = nearest.getProfileId();
            surveyInstanceId = nearest.getSurveyInstanceId();
            nearestRow = nearest;
            // A different opportunity clears the dismissal so that its notification, with sound,
            // appears.
            notificationDeleted = false;
            showNotification(nearest, distanceMilesCheck, true);
            Log.d("GEO# ", "FENCING checkForNearBy! new OO" + nearest.getLatLng());
        }

	}

	private void startDownload(Location newLocation)
	{

		// Location and time are recorded first, so fixes that arrive during the download already
		// measure distance and age from this point.
		downloadLocation =newLocation;
		lastDownloadTime = System.currentTimeMillis();

		Log.d("GEO# ", "FENCING download!");
		//start the process
		opportunityRepository.setListener(this);
		opportunityRepository.downloadOpportunities(new LatLng(newLocation.getLatitude(), newLocation.getLongitude()));

	}

    /**
     * The text callbacks of OpportunityManager.Listener are not used by this service.
     */
    @Override
    public void onTextChanged(String text) {

    }

    @Override
    public void onTextFlagChanged(String text, Boolean flag) {

    }

    @Override
    public void onProfileUpdate(Profile profile) {
        Log.d("GEO# ", "FENCING onProfileUpdate!");
        // Skips while a download runs. lastLocation is non-null here because the listener is only
        // set in startDownload, and each call to it follows an assignment to lastLocation.
        if (!opportunityRepository.isDownloading()) {
            Log.d("GEO# ", "FENCING onProfileUpdate! profile " + profile.getProfileString());
            checkForNearBy(this.lastLocation);
        }
    }
}
