/*
 * JavaScript bridge that the apply page reaches as MobiAuditApply to end ApplyActivity. success
 * and close set the result and finish directly, while both fail variants go through the activity's
 * closeWithFailure, one of them after showing an error dialog. The page can also fetch localized
 * strings through getMyString.
 */
package com.cylara.mobiaudit.opportunities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.model.LocalizationManager;

import org.json.JSONObject;

public class ApplyActivityJSStuff
{
    private final ApplyActivity activity;

    public ApplyActivityJSStuff(ApplyActivity activity)
    {
        this.activity = activity;
    }

    @JavascriptInterface
    public String getMyString(String token) { return LocalizationManager.getInstance().getString(token); }

    /**
     * RESULT_OK with EXTRAKEY_SUCCESS true; closeWithFailure sends the same code with false.
     */
    @JavascriptInterface
    public void success()
    {
        Intent data = new Intent("RESULT_ACTION");
        data.putExtra("EXTRAKEY_SUCCESS", true);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }

    @JavascriptInterface
    public void fail()
    {
        activity.closeWithFailure();
    }

    /**
     * data is expected to be JSON with a message field: for {"message":"Closed"} the dialog shows
     * Closed. A parse error keeps the localized default message, and null or empty data closes at
     * once without a dialog.
     */
    @JavascriptInterface
    public void fail(String data)
    {
        String message = getMyString("R.string.message_oo_application_failed");

        if(data != null && !"".equals(data))
        {
            try
            {
                message = new JSONObject(data).getString("message");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            // The bridge runs on the page's thread; the dialog is made and shown on the UI thread.
            final String shownMessage = message;
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(Html.fromHtml(shownMessage))
                            .setCancelable(false)
                            .setNegativeButton(getMyString("R.string.button_ok"), null)
                            .setTitle(getMyString("R.string.title_error"));
                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    // The failure result is sent only once the dialog is dismissed, so the user
                    // sees the message first.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface)
                        {
                            activity.closeWithFailure();
                        }
                    });
                }
            });
        }
        else
        {
            activity.closeWithFailure();
        }
    }

    /**
     * Sets RESULT_OK without data, so no EXTRAKEY_SUCCESS extra reaches the caller.
     */
    @JavascriptInterface
    public void close()
    {
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
