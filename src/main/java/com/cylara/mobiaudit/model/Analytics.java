package com.cylara.mobiaudit.model;

import android.util.Log;

/**
 * Plain stand-in: there is no analytics service in this build, so events only go to the log.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(String category, String action) {
        Log.i(TAG, category + ": " + action);
    }

    /**
     * An event tied to a profile, for example (profileId, "0", "PRF CRT", "Profile Created.").
     */
    public static void logEvent(String profileId, String surveyId, String category, String action) {
        // The ids only extend the message text; in both overloads a log line is the sole output.
        Log.i(TAG, category + ": " + action + " (profile " + profileId + ", survey " + surveyId + ")");
    }
}
