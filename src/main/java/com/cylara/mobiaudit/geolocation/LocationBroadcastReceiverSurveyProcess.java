package com.cylara.mobiaudit.geolocation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;

/**
 * Takes the location parcel from the fixed extra key and forwards it to onLocationChanged on
 * getInstance().geoBroker. Intents that carry no location under that key are ignored.
 */
public class LocationBroadcastReceiverSurveyProcess extends BroadcastReceiver {
    private static final String TAG = LocationBroadcastReceiverSurveyProcess.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        final String key = "com.google.android.location.LOCATION";
        Location location = intent.getExtras().getParcelable(key);

        if (location != null) {
            Log.i(TAG, "GS: " + location);
            MobiAuditApplication.getInstance().geoBroker.onLocationChanged(location);
        }
    }
}
