package com.cylara.mobiaudit.quotas;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cylara.mobiaudit.dao.Profile;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The quota pages' JavaScript interface ("JSNativeQuotas"), on the survey page and the quota report
 * page. Each call goes to QuotasContentProvider with the profile id as selection.
 */
public class QuotasJSStuff {

    public static final String AUTHORITY = "com.divegroup.divemobile.quotasCP";

    private final Activity activity;
    private final Profile profile;
    private final WebView webView;

    public QuotasJSStuff(Activity activity, Profile profile, WebView webView) {
        this.activity = activity;
        this.profile = profile;
        this.webView = webView;
    }

    /**
     * Runs the provider path (getReportData, getQuotaStatus, addToQuotaMatchesNotSynced, ...) with
     * the arguments given as a JSON array; its answer, or null.
     */
    @JavascriptInterface
    public String query(String path, String argsJson) throws JSONException {
        // A null or empty argument text counts as no arguments. A JSON null element goes to the
        // provider as the four-letter text "null", not as a blank.
        JSONArray array = new JSONArray(argsJson == null || argsJson.isEmpty() ? "[]" : argsJson);
        String[] args = new String[array.length()];
        for (int i = 0; i < args.length; i++) {
            args[i] = array.isNull(i) ? "null" : array.getString(i);
        }
        // The path is appended to the authority as given, and the profile id travels as the
        // selection. The provider decides what each path reads from the arguments.
        Cursor cursor = activity.getContentResolver().query(Uri.parse("content://" + AUTHORITY + "/" + path), null,
                profile.getId(), args, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first column of the first row is answered; any further rows are ignored.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** The page's close button: back to the list the page was opened from. */
    @JavascriptInterface
    public void close() {
        // JavascriptInterface methods run on the WebView's own background thread, so finishing the
        // activity is posted to the UI thread through the WebView.
        webView.post(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }
}
