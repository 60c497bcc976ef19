/*
 * Starts GeoFencingService when this receiver fires, but only if the default shared preference
 * "pref_oo_geofencing" reads "on"; an unset preference falls back to the string resource default.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.NEWmobiAudit.R;

public class GeoFancingAutoStartBootReceiver	extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		String geoFencingPref = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_oo_geofencing", context.getString(R.string.pref_oo_geofencing_default));
		// equals is called on the literal, so a null preference value skips the start instead of
		// throwing.
		if("on".equals(geoFencingPref)) {
			Intent serviceIntent = new Intent(context, GeoFencingService.class);
			// A background start is refused from Android 8 on; the service goes to the foreground itself.
			ContextCompat.startForegroundService(context, serviceIntent);
		}
	}
}
