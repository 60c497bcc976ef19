/*
 * Follows the geo tracking service from the app start to the points it stores, with a profile
 * added to the ProfileManager singleton before each test and removed after it. startApp answers
 * the start's permission request, finds the started GeoTrackingService intent, runs it through a
 * ServiceController and waits until the broker logs onConnectionFailed, after which GPS fixes
 * simulated by move reach the service. points reads what was written to the profile's own SQLite
 * database, and minutesPass shifts the service's private lastUpdate field back by reflection to
 * make time pass for it.
 */
package com.cylara.mobiaudit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.geolocation.GeoBroker;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.tracking.GeoTrackingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Date;

/** With an active profile, the app start runs the geo tracking service, which logs its points. */
@RunWith(RobolectricTestRunner.class)
public class GeoTrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private LocationManager locationManager;
    private Profile profile;

    @Before
    public void deviceWithProfile() {
        locationManager = app.getSystemService(LocationManager.class);
        move(52.0);
        profile = new Profile("alice", "secret", "https://customer.example");
        // The id also names the database, geop1, that points reads.
        profile.setId("p1");
        ProfileManager.getInstance().addProfile(profile);
    }

    @After
    public void removeProfiles() {
        AddProfileTest.removeAllProfiles();
    }

    /**
     * The app starts and asks for its permissions, which the user allows (once allowed, they are not
     * asked for again); the service it then asks for is run as the system runs it.
     */
    private ServiceController<GeoTrackingService> startApp() throws Exception {
        MobiAudit activity = Robolectric.buildActivity(MobiAudit.class).setup().get();
        // Null when nothing was asked, as in a second startApp within one test after the first
        // one's grant.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            assertArrayEquals(AppConfig.requiredPermissions, asked.requestedPermissions);
            // The tracking service must not have been started before the user answers.
            assertTrue(shadowOf(app).getAllStartedServices().stream()
                    .noneMatch(intent -> GeoTrackingService.class.getName().equals(intent.getComponent().getClassName())));
            AddProfileTest.allowRequestedPermissions(activity);
        }
        // Each call takes the next started-service intent off the queue; only the tracking
        // service's intent is built, others are passed over.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (GeoTrackingService.class.getName().equals(started.getComponent().getClassName())) {
                // startCommand(0, 1) passes flags 0 and start id 1, as the system delivers a first
                // start.
                ServiceController<GeoTrackingService> service = Robolectric.buildService(GeoTrackingService.class, started).create().startCommand(0, 1);
                // Play services is missing here: the broker turns to the platform LocationManager.
                AddProfileTest.waitFor(() -> ShadowLog.getLogsForTag(GeoBroker.class.getName()).stream()
                        .anyMatch(log -> log.msg.contains("onConnectionFailed")));
                return service;
            }
        }
        // Null when the start launched no tracking service, which the last test expects once
        // tracking is stopped for the profile.
        return null;
    }

    /** The GPS receiver gets a fix at the given latitude, a few seconds after the last one. */
    private void move(double latitude) {
        // Robolectric's SystemClock.sleep advances the fake clock by five seconds without a real
        // wait, so each fix is later than the one before.
        SystemClock.sleep(5000);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(4.0);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation sets the last known location and notifies listeners; idling the main
        // looper delivers callbacks posted there.
        shadowOf(locationManager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** The service keeps the time of its last point; time passing is that time moving back. */
    private static void minutesPass(GeoTrackingService service, double minutes) throws Exception {
        // Reflection ties this helper to the private field name lastUpdate and its Date type;
        // renaming either breaks it.
        Field field = GeoTrackingService.class.getDeclaredField("lastUpdate");
        field.setAccessible(true);
        Date last = (Date) field.get(service);
        // Moves the stored time back by minutes times 60000 ms, so 8.9 minutes is 534000 ms
        // earlier, and the next fix looks that much later to the service.
        field.set(service, new Date(last.getTime() - (long) (minutes * 60 * 1000)));
    }

    /** The profile's stored points as "type@latitude", in the order written. */
    static String points(String profileId) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("geo" + profileId).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        StringBuilder points = new StringBuilder();
        // Ordering by rowid gives the order written; the time column is checked only for its
        // yyyy-MM-dd HH:mm:ss shape, as its value follows the clock.
        try (Cursor c = db.rawQuery("SELECT type, lat, time FROM tracking ORDER BY rowid", null)) {
            while (c.moveToNext()) {
                assertTrue(c.getString(2).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
                // Each point reads type@latitude plus a space, so a point with an empty type shows
                // as "@52.1".
                points.append(c.getString(0)).append('@').append(c.getDouble(1)).append(' ');
            }
        }
        db.close();
        return points.toString();
    }

    /** The permission screen is interrupted and the system hands back no results: nothing is granted, no tracking starts. */
    @Test
    public void interruptedPermissionRequestStartsNoTracking() throws Exception {
        MobiAudit activity = Robolectric.buildActivity(MobiAudit.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Empty permission and result arrays are what the system hands back when the request is
        // interrupted.
        activity.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .noneMatch(intent -> GeoTrackingService.class.getName().equals(intent.getComponent().getClassName())));
    }

    @Test
    public void appStartTracksTheProfileUntilTheServiceStops() throws Exception {
        ServiceController<GeoTrackingService> service = startApp();
        // A foreground notification shows the service was put in the foreground.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());

        move(52.1);
        // Destroying the service adds the final F point at the last position, 52.1.
        service.destroy();

        // S is the start point, the untyped entry is the move, and F is the point written on
        // destroy.
        assertEquals("S@52.0 @52.1 F@52.1 ", points("p1"));
    }

    @Test
    public void atMostOnePointInNineMinutesAndNoneWhenTrackingIsStopped() throws Exception {
        ServiceController<GeoTrackingService> service = startApp();
        move(52.1);
        move(52.2);
        // The expected points show 52.2 and 52.3 dropped, and 52.4 stored only after the extra 0.1
        // minute below brings the shifted time since 52.1 to about nine minutes.
        minutesPass(service.get(), 8.9);
        move(52.3);
        minutesPass(service.get(), 0.1);
        move(52.4);
        assertEquals("S@52.0 @52.1 @52.4 ", points("p1"));
        service.destroy();

        // With tracking stopped on the profile, a new app start launches no tracking service, so
        // startApp returns null.
        profile.setGeoTrackingIsStoped(true);
        assertNull(startApp());
    }
}
