/*
 * Registers for GPS updates with a 5 metre minimum distance and forwards each one to its
 * GeoListener. hasFix becomes true on any update, or when a polled last-known location is off 0,0,
 * and is never reset; NetworkListener reads it to hold back network fixes. A disabled or
 * out-of-service provider is reported as a failure.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

public class GpsListener implements LocationListener {
		private GeoListener owner;
		private LocationManager locationManager;
		private boolean hasFix = false;
		private Context context;
		private Location lastLocation;
		
		
		public GpsListener (Context context, int minTime, GeoListener gl) {
			owner = gl;
			this.context = context;
			locationManager = (LocationManager) this.context.getSystemService(context.LOCATION_SERVICE);
			// Registers from the constructor, so the object must be created on a thread with a
			// Looper.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, 5.0f, this);
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}


		
		/**
		 * Overwrites lastLocation, possibly with null; a null or 0,0 result leaves hasFix
		 * unchanged.
		 */
		public Location refreshLocation() {
			lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (lastLocation != null
				&& (lastLocation.getLatitude() != 0d || lastLocation.getLongitude() != 0d)) {
				hasFix = true;
			}
			return this.lastLocation;
		}
			
		public boolean isFixed() {
			return hasFix;
		}
		
		public void stop() {
			locationManager.removeUpdates(this);
		}
		
		public void onLocationChanged(Location location) {
			hasFix = true;
			this.lastLocation = location;
			this.owner.deliverLocation(location);
		}


		public void onProviderDisabled(String provider) {
			this.owner.reportFailure();
		}
		
		public void onProviderEnabled(String provider) {
			
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (status == LocationProvider.OUT_OF_SERVICE) {
				owner.reportFailure();
			}
		}
	}
