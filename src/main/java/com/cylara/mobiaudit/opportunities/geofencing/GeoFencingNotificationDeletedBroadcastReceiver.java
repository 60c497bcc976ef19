/*
 * Sets GeoFencingService's static notificationDeleted flag when the opportunity notification's
 * delete intent fires, which stops silent refreshes for that opportunity.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GeoFencingNotificationDeletedBroadcastReceiver	extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("GEO# ", "FENCING nofitication deleted");
		GeoFencingService.notificationDeleted = true;
	}
}
