/*
 * Hosts a WebView that either loads a bundled quota report page or, after fetching a fresh
 * identity alias for the chosen profile on a background task, loads a server page for applying to
 * an opportunity or for one of the special pages. onCreate configures the WebView, wires
 * JavaScript dialogs and downloads, registers the MobiAuditApply and BackCheck bridges, and picks
 * the URL from intent extras. The page ends the activity through ApplyActivityJSStuff, which calls
 * closeWithFailure or sets a result itself; a result from a screen opened under request 44442 can
 * also end it with code 14.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.ProgressDialogFragment;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.opportunities.geofencing.ApplyActivityBackCheckJSStuff;
import com.cylara.mobiaudit.quotas.QuotasJSStuff;
import com.cylara.mobiaudit.util.StringUtils;
import com.cylara.mobiaudit.video.VideoPlayerActivity;

import java.util.Locale;

public class ApplyActivity extends FragmentActivity
{
    protected static final String TAG = ApplyActivity.class.getName();

    WebView webView;

    /**
     * Set true in onCreate and when request 44442 returns code 12, and cleared in onResume.
     */
    private boolean awaitingResult;
    /**
     * Shown only on the login path and dismissed in the login task's onPostExecute.
     */
    private ProgressDialog loadingDialog;
    private Profile profile;
    private QuotasJSStuff quotasJs;
    /**
     * When true, the next onPause keeps the session start instead of clearing it, then resets
     * itself.
     */
    private boolean skipNextPause;

    private String getMyString(String token) { return LocalizationManager.getInstance().getString(token); }

    /**
     * Chosen by the EXTRA_KET_SPECIAL_PAGE_TYPE extra; BACK_CHECK is used when that extra is
     * absent.
     */
    public enum SpecialPageType
    {
        BACK_CHECK,
        QUOTA_REPORT_1,
        QUOTA_REPORT_2,
        SELF_ASSIGN
    }

    /**
     * Hands a non-media download to the system DownloadManager, which saves it under the public
     * Downloads folder and shows a notification while it runs and after it completes.
     */
    private void startDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
    {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

        String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
        if (filename == null)
        {
            filename = url.substring(Math.max(url.lastIndexOf('/'), url.lastIndexOf('\\')));
        }

        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.setMimeType(mimeType);

        // Lets the media scanner index the saved file.
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    /**
     * Plays audio or video the page offers for download in VideoPlayerActivity, full screen from
     * the start, with controls that stay visible, closing that activity at the end. Its result
     * arrives in onActivityResult under request 10101, which that method does not act on.
     */
    private void playVideo(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
    {
        Intent intent = new Intent(this, VideoPlayerActivity.class);

        intent.putExtra("filePath", url);
        intent.putExtra("startTime", 0);
        intent.putExtra("showMediaController", true);
        intent.putExtra("mediaControllerAutoHide", false);
        intent.putExtra("shouldHaveFF", true);
        intent.putExtra("canBeStopped", true);
        intent.putExtra("showInFullScreen", true);
        intent.putExtra("showInImmersiveMode", false);
        intent.putExtra("showLoading", true);
        intent.putExtra("callback", (String)null);
        intent.putExtra("whatToDoInTheEnd", "closeActivity");

        this.startActivityForResult(intent, 10101);
    }

    /**
     * Result code 14 passes the abort on to whoever started this activity; it is the same code
     * that triggers this call from request 44442.
     */
    private void finishWithAbort()
    {
        setResult(14);
        finish();
    }

    /**
     * Needs profile and webView already set; used only on the bundled quota report path, where the
     * page reaches the object as JSNativeQuotas.
     */
    private void attachQuotasInterface()
    {
        quotasJs = new QuotasJSStuff(this, profile, webView);

        webView.addJavascriptInterface(quotasJs, "JSNativeQuotas");
    }

    /**
     * Reports failure with RESULT_OK plus EXTRAKEY_SUCCESS false, so the caller has to read the
     * extra rather than the result code. The page bridge calls this too.
     */
    public void closeWithFailure()
    {
        Intent data = new Intent("RESULT_ACTION");
        data.putExtra("EXTRAKEY_SUCCESS", false);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request 44442 is handled: code 12 sets awaitingResult again and code 14 ends this
        // activity with the same abort code. Every result still goes on to the superclass.
        if (requestCode == 44442)
        {
            if (resultCode == 12)
            {
                this.awaitingResult = true;
            }
            else if (resultCode == 14)
            {
                this.finishWithAbort();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // getExtras must be non-null. Only the key's presence matters here; the page type comes
        // from a separate extra, so a special page without a type is treated as BACK_CHECK.
        boolean isSpecialPage = getIntent().getExtras().containsKey("EXTRA_KET_SPECIAL_PAGE");

        this.awaitingResult = true;

        // Paired with clearSessionStart in onPause.
        MobiAuditApplication.markSessionStart();
        Log.i(TAG, "SURVEY ACTIVITY LIVE: onCreate!");
        super.onCreate(savedInstanceState);
        Log.i(TAG, "APP CONTEXT: " + MobiAuditApplication.getAppContext().toString());
        setContentView(R.layout.survey_layout);
        webView = (WebView) findViewById(R.id.webView1);
        webView.setInitialScale(100);
        webView.setVerticalScrollBarEnabled(false);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // No cache for the server pages; the SELF_ASSIGN path switches back to the default mode
        // further down.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setBuiltInZoomControls(true);

        // Remote debugging of the page is enabled only in debug mode on API 19 and later, where
        // the call exists.
        if (MobiAuditApplication.isDebugMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        webView.setWebChromeClient(new WebChromeClient()
        {
            // Shows the page's alert as HTML in a native dialog and returns true so the WebView
            // shows none itself. The page stays blocked until the dismiss listener confirms the
            // JsResult.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ApplyActivity.this);
                builder.setMessage(Html.fromHtml(message))
                    .setCancelable(false)
                    .setNegativeButton(getMyString("R.string.button_ok"), null)
                    .setTitle(getMyString("R.string.title_alert"));
                final AlertDialog dialog = builder.create();
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface)
                    {
                        result.confirm();
                    }
                });
                return true;
            }

            // OK confirms and Cancel cancels the JsResult, so the page's confirm() gets true or
            // false. Here the message is shown as plain text, unlike alerts. The dialog is not
            // cancelable, so one of the two buttons must be used.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
            {
                new AlertDialog.Builder(ApplyActivity.this)
                    .setTitle(getMyString("R.string.title_confirm"))
                    .setMessage(message)
                    .setPositiveButton(getMyString("R.string.button_ok"),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.confirm();
                            }
                        })
                    .setNegativeButton(getMyString("R.string.button_cancel"),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                result.cancel();
                            }
                        })
                    .setCancelable(false)
                    .create()
                    .show();
                return true;
            }
        });

        webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength)
            {
                // Audio and video go to the player; anything else, including a null MIME type,
                // goes to the download manager. For example video/mp4 plays and application/pdf
                // downloads.
                if (mimeType != null && (mimeType.startsWith("audio") || mimeType.startsWith("video")))
                {
                    playVideo(url, userAgent, contentDisposition, mimeType, contentLength);
                }
                else
                {
                    startDownload(url, userAgent, contentDisposition, mimeType, contentLength);
                }
            }
        });

        // Software rendering only from API 11 up to, but not including, API 16; failures are
        // logged and ignored.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN))
        {
            try
            {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        webView.setFocusable(true);

        Intent data = getIntent();
        // instanceId is used only for the opportunity URL and is final so the task below can read
        // it.
        final String instanceId = data.getStringExtra("EXTRAKEY_INSTANCE_ID");
        String profileId = data.getStringExtra("EXTRAKEY_PROFILE_ID");
        // profile must resolve, since the quota interface and the login task both use it without a
        // null check.
        profile = ProfileManager.getInstance().getProfileById(profileId);

        // The page reaches these objects as window.MobiAuditApply and window.BackCheck; they are
        // added before any loadUrl so the first page load sees them.
        webView.addJavascriptInterface(new ApplyActivityJSStuff(this), "MobiAuditApply");
        webView.addJavascriptInterface(new ApplyActivityBackCheckJSStuff(this), "BackCheck");

        // if this is a special page we have to change the URLs a bit
        Bundle args = getIntent().getExtras();

        // valueOf throws IllegalArgumentException for a name that is not one of the four
        // constants.
        SpecialPageType pageType = SpecialPageType.valueOf(args.getString("EXTRA_KET_SPECIAL_PAGE_TYPE",
            SpecialPageType.BACK_CHECK.name()));

        // The quota types open a bundled asset page with no login, but only when the profile's
        // settings allow quotas; otherwise they fall through to the server flow below.
        // defaultString turns a missing location id into an empty string, so the objID parameter
        // is present but empty.
        if ((pageType == SpecialPageType.QUOTA_REPORT_1 || pageType == SpecialPageType.QUOTA_REPORT_2) && ProfileStore.getInstance().getSettings(profileId).isQuotasSupport())
        {
            String clientId = args.getString("EXTRA_KET_CLIENT_ID");
            String locId = args.getString("EXTRA_KET_LOCATION_ID");
            String familyId = args.getString("EXTRA_KET_FAMILY_ID");

            String quotaUrl = null;

            if (pageType == SpecialPageType.QUOTA_REPORT_1)
            {
                quotaUrl = String.format(Locale.US, "file:///android_asset/wwwQuotaReport/QuotaReport.html?clientid=%s&objType=L&objID=%s",
                    StringUtils.urlEncode(clientId), StringUtils.urlEncode(org.apache.commons.lang3.StringUtils.defaultString(locId)));
            }
            else if (pageType == SpecialPageType.QUOTA_REPORT_2)
            {
                quotaUrl = String.format(Locale.US, "file:///android_asset/wwwQuotaReport/QuotaReport.html?clientid=%s&objType=L&objID=%s&fid=%s",
                    StringUtils.urlEncode(clientId), StringUtils.urlEncode(org.apache.commons.lang3.StringUtils.defaultString(locId)),
                    StringUtils.urlEncode(familyId));
            }

            attachQuotasInterface();
            webView.loadUrl(quotaUrl);

            // Returning here skips the loading dialog and the login task.
            return;
        }
        else if (pageType == SpecialPageType.SELF_ASSIGN)
        {
            // Self-assign pages may use the normal cache.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        // Not cancelable, so the user waits for the login task to finish.
        loadingDialog = ProgressDialogFragment.showProgress(this, getMyString("R.string.message_loading"));
        loadingDialog.setCancelable(false);

        // Runs the network call off the UI thread; onPostExecute then builds and loads the URL on
        // the UI thread.
        AsyncTask<Void, Void, String> loginTask = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... voids)
            {
                OpportunityManager oppMgr = OpportunityManager.getInstance();

                // The cached alias is cleared before the fetch; a null return is treated below as
                // a connection failure.
                profile.setCachedIdentityAlias(null);

                return oppMgr.fetchIdentityAlias(profile);
            }

            @Override
            protected void onPostExecute(String newIdentityAlias)
            {
                try
                {
                    // Exceptions while closing the dialog are ignored, so a dialog that is already
                    // gone does not stop the page from loading.
                    loadingDialog.dismiss();
                    loadingDialog.hide();
                }
                catch (Exception e)
                {

                }

                // On failure the activity finishes without setResult, so the caller sees the
                // default RESULT_CANCELED.
                if (newIdentityAlias == null)
                {
                    Toast.makeText(ApplyActivity.this, getMyString("R.string.sync_unable_to_connect_to_server") + " \n" + getMyString("R.string.sync_try_again"), Toast.LENGTH_SHORT).show();
                    ApplyActivity.this.finish();
                }
                else
                {
                    final String url;
                    // Special pages go to server documents chosen by type; a quota type reaches
                    // this switch only when quotas are not supported. For BACK_CHECK with client
                    // C1 and no location, the query carries the encoded C1 as MystClientID and an
                    // empty MystLocationStoreID.
                    if(isSpecialPage)
                    {
                        Bundle args = getIntent().getExtras();

                        SpecialPageType pageType = SpecialPageType.valueOf(args.getString("EXTRA_KET_SPECIAL_PAGE_TYPE",
                            SpecialPageType.BACK_CHECK.name()));

                        String clientId = args.getString("EXTRA_KET_CLIENT_ID");
                        String locationId = args.getString("EXTRA_KET_LOCATION_ID");
                        String familyId = args.getString("EXTRA_KET_FAMILY_ID");

                        switch (pageType)
                        {
                            case BACK_CHECK:
                            {
                                url = String.format(Locale.US,
                                    "%s/document.asp?id=12380&MystClientID=%s&MystLocationStoreID=%s&IdentityAlias=%s", profile.getUrl(),
                                        StringUtils.urlEncode(clientId), StringUtils.urlEncode(org.apache.commons.lang3.StringUtils.defaultString(locationId)), newIdentityAlias);
                                break;
                            }

                            case QUOTA_REPORT_1:
                            {
                                url = String.format(Locale.US,
                                    "%s/document.asp?alias=quota.structure.edit&clientid=%s&objType=L&objID=%s&IdentityAlias=%s",
                                    profile.getUrl(),
                                    StringUtils.urlEncode(clientId), StringUtils.urlEncode(org.apache.commons.lang3.StringUtils.defaultString(locationId)), newIdentityAlias);
                                break;
                            }

                            case QUOTA_REPORT_2:
                            {
                                url = String.format(Locale.US,
                                    "%s/document.asp?alias=quota.structure.edit&clientid=%s&objType=L&objID=%s&fid=%s&IdentityAlias=%s",
                                    profile.getUrl(),
                                    StringUtils.urlEncode(clientId), StringUtils.urlEncode(org.apache.commons.lang3.StringUtils.defaultString(locationId)),
                                    StringUtils.urlEncode(familyId), newIdentityAlias);
                                break;
                            }

                            case SELF_ASSIGN:
                            {
                                url = String.format(Locale.US,
                                    "%s/document.asp?alias=ifield.clt.self.assign&clientId=%s&storeId=%s&identityAlias=%s",
                                    profile.getUrl(),
                                    StringUtils.urlEncode(clientId), StringUtils.urlEncode(org.apache.commons.lang3.StringUtils.defaultString(locationId)), newIdentityAlias);
                                break;
                            }

                            default:
                            {
                                url = null;
                                break;
                            }
                        }
                    }
                    else
                    {
                        // The plain case applies for the opportunity identified by instanceId;
                        // both instanceId and the alias are inserted as they are, without
                        // urlEncode.
                        url = String.format(Locale.US, "%s/mobiaudit/Proxy.asp?proxyCommand=applyforopp&InstanceID=%s&IdentityAlias=%s",
                            profile.getUrl(), instanceId, newIdentityAlias);
                    }

                    // the identity alias is a session credential, keep it out of the log
                    Log.w(TAG, url.replace(newIdentityAlias, "***"));

                    webView.loadUrl(url);
                }
                super.onPostExecute(newIdentityAlias);
            }
        };

        // From API 11 the thread pool lets this task run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
        {
            loginTask.execute();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The skip flag applies to one pause only.
        if (!skipNextPause)
        {
            MobiAuditApplication.clearSessionStart();
        }
        else
        {
            skipNextPause = false;
        }
    }

    @Override
    protected void onResume()
    {
        // Cleared whenever the activity comes back to the foreground, including after returning
        // from another screen.
        this.awaitingResult = false;

        super.onResume();
    }
}
