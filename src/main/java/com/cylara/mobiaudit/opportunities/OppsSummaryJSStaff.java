/*
 * JavaScript bridge for the opportunity summary page, which passes the survey summary text through
 * OpportunitySummaryFragment. getSummaryXML reuses the fragment's static cache when the same
 * survey and profile were fetched last. Otherwise it shows a cancelable progress dialog on the UI
 * thread and posts the profile's credentials to the server on a background task, stores the result
 * in that cache and hands it to notifyWebSummaryLoaded. The fields oppFragment, profile and
 * surveyId are set from outside and must be in place before the page calls in.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.common.ProgressDialogFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.util.HttpFileClient;
import com.cylara.mobiaudit.util.StringUtils;

import java.util.Locale;

public class OppsSummaryJSStaff
{
    OpportunitySummaryFragment oppFragment;

    public Profile profile;

    public String surveyId;

    /**
     * Created on the UI thread inside getSummaryXML and dismissed in onPostExecute.
     */
    private ProgressDialog ringProgressDialog;

    private String getMyString(String token) { return LocalizationManager.getInstance().getString(token); }

    /**
     * Any lookup failure gives the page an empty string instead of an exception.
     */
    @JavascriptInterface
    public String getStringFromRes(String key)
    {
        try
        {
            return getMyString(key);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    @JavascriptInterface
    public String getTheSummaryString()
    {
        // Returns whatever the last fetch stored, which may be null.
        return OpportunitySummaryFragment.cachedSummary;
    }

    @JavascriptInterface
    @SuppressLint("NewApi")
    public void getSummaryXML()
    {
        // surveyId must not be null. A cache hit needs both ids to match the ones recorded after
        // the last successful fetch, and it answers without any network call.
        if (surveyId.equals(OpportunitySummaryFragment.cachedSummarySurveyId) && profile.getId().equals(OpportunitySummaryFragment.cachedSummaryProfileId))
        {
            oppFragment.notifyWebSummaryLoaded(OpportunitySummaryFragment.cachedSummary);
        }
        else
        {
            // The page calls this on its own thread; the dialog is made and shown on the UI thread.
            oppFragment.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Cancelling the dialog runs the host activity's back action, which requires
                    // that activity to be a MobiAudit; the fetch itself keeps running and still
                    // reports its result.
                    ringProgressDialog = ProgressDialogFragment.showProgress(oppFragment.getActivity(), getMyString("R.string.message_loading"));
                    ringProgressDialog.setCancelable(true);
                    ringProgressDialog.setCanceledOnTouchOutside(false);
                    ringProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            oppFragment.getActivity().runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    ((MobiAudit)oppFragment.getActivity()).onBackPressed();
                                }
                            });
                        }
                    });
                }
            });

            @SuppressLint("NewApi") AsyncTask<Void, Void, String> getSummaryTask = new AsyncTask<Void, Void, String>()
            {
                @Override
                protected String doInBackground(Void... voids)
                {
                    HttpFileClient httpClient = new HttpFileClient();
                    // The credentials go URL-encoded in the POST body, together with the
                    // onlysummary and compressed flags.
                    httpClient.setUrl(String.format(Locale.US, "%s/mobiaudit/GetSurveyXML.asp?SurveyInstanceID=%s",
                        profile.getUrl(), surveyId));
                    httpClient.setBody(String.format(Locale.US, "username=%s&password=%s&compressed=false&onlysummary=true", StringUtils.urlEncode(profile.getUsername()), StringUtils.urlEncode(profile.getPassword())));
                    // The static cache takes every result, null included, while the ids below
                    // change only on a 200 response.
                    String summary = OpportunitySummaryFragment.cachedSummary = httpClient.postTextWithRetry();

                    // Only a summary the server sent is kept for this survey; a failed one is asked for again.
                    if (summary != null && httpClient.getStatusCode() == 200) {
                        OpportunitySummaryFragment.cachedSummarySurveyId = surveyId;
                        OpportunitySummaryFragment.cachedSummaryProfileId = profile.getId();
                    }

                    return summary;
                }

                @Override
                protected void onPostExecute(String result)
                {
                    try
                    {
                        // Errors while closing the dialog are ignored, so the result is still
                        // delivered.
                        ringProgressDialog.dismiss();
                        ringProgressDialog.hide();
                    }
                    catch (Exception e)
                    {
                        //Ignore any exceptions.
                    }

                    // result may be null when the request failed; the fragment receives it either
                    // way.
                    oppFragment.notifyWebSummaryLoaded(result);
                    super.onPostExecute(result);
                }
            };

            // Uses the same executor choice as ApplyActivity, so on API 11 and later this fetch
            // does not queue behind other AsyncTasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                getSummaryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            else
            {
                getSummaryTask.execute();
            }
        }
    }
}
