/*
 * Holds app-wide constants: the screen class listed for startup, the skip-script asset and file
 * names, the language sets, preference keys and values, and the permissions the app requests.
 * AuditApplication reads the skip-script names and the preference keys during onCreate.
 */
package com.cylara.mobiaudit;

import com.cylara.mobiaudit.inbox.SurveyInboxFragment;

import java.util.Arrays;
import java.util.HashSet;

public class AppConfig extends AuditApplication {

    public static final Class[] startupActivities = {
        SurveyInboxFragment.class
    };

    public static final String SKIP_SCRIPT_FILE_NAME = "SkipsAndTriggers2Execute.js";
    public static final String SKIP_SCRIPT_MANIFEST_FILE_NAME = "SkipsAndTriggers2Execute_manifest.js";
    /**
     * Path inside the app's assets. The bare FILE_NAME constants above name the copies that
     * copySkipScripts writes under the data directory.
     */
    public static final String SKIP_SCRIPT_LIB_PATH = "skips/"+SKIP_SCRIPT_FILE_NAME;
    public static final String SKIP_SCRIPT_MANIFEST_PATH = "skips/"+SKIP_SCRIPT_MANIFEST_FILE_NAME;

    public static final HashSet<String> supportedLanguages = new HashSet<>(Arrays.asList("en", "es"));
    public static final HashSet<String> allowedLanguages = new HashSet<>(Arrays.asList("en", "es"));

    public static final String NAVIGATION_TYPE_PREFERENCE = "pref_survey_navigation";
    public static final String PREFERENCE_SWIPES = "pref_swipes";
    /**
     * During onCreate, an old navigation preference equal to this value becomes true under
     * PREFERENCE_SWIPES, and any other value becomes false.
     */
    public static final String NAVIGATION_TYPE_SWIPES = "swipes";
    public static final String PREF_OO_GEOFENCING = "pref_oo_geofencing";
    /**
     * The geofencing service runs only while PREF_OO_GEOFENCING equals this exact string.
     */
    public static final String PREF_OO_GEOFENCING_ON = "on";

    public static final String[] requiredPermissions = new String[]{
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
    };
}
