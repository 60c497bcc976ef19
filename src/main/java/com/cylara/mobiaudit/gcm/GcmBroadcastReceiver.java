/*
 * Forwards each received broadcast to GcmIntentService by making the intent point explicitly at
 * that service and queuing it as background work.
 */
package com.cylara.mobiaudit.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(),
                GcmIntentService.class.getName());
        GcmIntentService.enqueueMessage(context, intent.setComponent(comp));
    }
}
