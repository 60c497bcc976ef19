/*
 * Bridges page JavaScript to the hosting ApplyActivity: when a script calls close(), the activity
 * finishes with RESULT_OK as its result.
 */
package com.cylara.mobiaudit.opportunities.geofencing;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.opportunities.ApplyActivity;

public class ApplyActivityBackCheckJSStuff {
	private final ApplyActivity activity;
	public ApplyActivityBackCheckJSStuff(ApplyActivity applyActivity) {
		activity = applyActivity;
	}
	@JavascriptInterface 
	public void close() {
		activity.setResult(Activity.RESULT_OK);
		activity.finish();
	}
}
