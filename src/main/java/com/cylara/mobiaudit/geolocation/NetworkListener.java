/*
 * Registers for network location updates with no minimum distance and forwards them to its
 * GeoListener only while GPS has no fix. refreshLocation polls the provider's last known location,
 * and provider status callbacks are ignored.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class NetworkListener implements LocationListener {
    private  LocationManager locationManager;
    private Location lastLocation;
    GeoListener owner;
    private Context context;


    public NetworkListener (Context context, int minTime, GeoListener gl) {
        owner = gl;
        this.context = context;
        locationManager = (LocationManager) this.context.getSystemService(context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, 0.0f, this);
        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Replaces lastLocation with the provider's last known fix, which may be null.
     */
    public Location refreshLocation() {
        lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        return this.lastLocation;
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location loc) {
        // network updates are only passed on while GPS has no fix
        if (owner.gpsListener == null || !owner.gpsListener.isFixed()) {
            owner.deliverLocation(loc);
        }
        // Kept even when the update was not forwarded.
        this.lastLocation = loc;

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
