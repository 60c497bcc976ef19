/*
 * Runs GeoBroker's fallback on the platform LocationManager. The constructor makes a GpsListener
 * and a NetworkListener only for providers the device reports, and each starts updates at once and
 * relays fixes and failures to the broker. getLocation polls GPS, then network, and never returns
 * null; stop unregisters both.
 */
package com.cylara.mobiaudit.geolocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/*
* Support class to get old Location Manager to work.
*/
public class GeoListener {
	String name;
	Context context;
	int minTime;
	GeoBroker broker;

	LocationManager locationManager;
	GpsListener gpsListener;
	NetworkListener networkListener;
	
	
	GeoListener (String name, Context context, int minTime, GeoBroker broker) {
		this.broker = broker;
		this.name = name;
		this.minTime = minTime;
		this.context = context;
		gpsListener = null;
		networkListener = null;
		// The context must be non-null, as it is dereferenced here.
		locationManager = (LocationManager) this.context.getSystemService(context.LOCATION_SERVICE);
		
		if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
			gpsListener = new GpsListener(this.context, this.minTime, this);
		}
		if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
			networkListener = new NetworkListener(this.context, this.minTime, this);
		}
	}
	
	/**
	 * Nulling the listeners makes later getLocation calls return the empty location.
	 */
	void stop () {
		if (gpsListener != null) {
			gpsListener.stop();
			gpsListener = null;
		}
		
		if (networkListener != null) {
			networkListener.stop();
			networkListener = null;
		}
	}

	
	
	public void reportFailure() {
		broker.fail();
	}

	public void deliverLocation (Location l) {
		broker.success(l);
	}
	
	// GPS first, then network, else an empty "network" location
	public Location getLocation() {
		Location l = null;
		
		if (gpsListener != null) {
			l = gpsListener.refreshLocation();
		}
		if (l == null && networkListener != null) {
			l = networkListener.refreshLocation();
			
		}
		// An empty location has latitude and longitude 0, which getCurrentLocationN treats as no
		// fix.
		if (l == null) {
			l = new Location("network");
		}
		return l;
	}

}
