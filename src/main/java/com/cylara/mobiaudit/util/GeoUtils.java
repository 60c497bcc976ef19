package com.cylara.mobiaudit.util;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * Distances between positions, in miles.
 */
public final class GeoUtils {

    /**
     * The international mile, exactly.
     */
    private static final double METERS_PER_MILE = 1609.344;

    private GeoUtils() {
    }

    /**
     * Distance in miles along the earth's surface; Double.MAX_VALUE when either point is missing,
     * so a missing point always counts as far away.
     */
    public static double distanceBetweenLatLngs(LatLng from, LatLng to) {
        if (from == null || to == null) {
            // Double.MAX_VALUE fails any "within N miles" test.
            return Double.MAX_VALUE;
        }
        return distanceInMiles(from.latitude, from.longitude, to.latitude, to.longitude);
    }

    /**
     * Distance in miles between two fixes; Double.MAX_VALUE when either is missing.
     */
    public static double distanceBetweenLocations(Location from, Location to) {
        if (from == null || to == null) {
            return Double.MAX_VALUE;
        }
        return distanceInMiles(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude());
    }

    private static double distanceInMiles(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        // distanceBetween gives meters as a float. Example: 1609.344 m gives 1.0 mile.
        return results[0] / METERS_PER_MILE;
    }
}
