/*
 * Shows an opportunity summary by loading a bundled HTML page into a JavaScript-enabled WebView,
 * with an Apply button and menu item that start ApplyActivity. setProfileAndInstanceIds stores the
 * ids in static fields, and onCreateView later reads them: it hands the fragment, the profile and
 * the instance id to a bridge object the page sees as "MobiAudit". When ApplyActivity reports
 * success, the shared MobiAuditApplication.mailboxRow is marked applied. A static flag then makes
 * the next onResume refresh and sync the host activity's task list. JavaScript alert and confirm
 * calls are shown as native dialogs, and their buttons or dismissal complete the page's pending
 * result.
 */
package com.cylara.mobiaudit.opportunities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.common.Countable;
import com.cylara.mobiaudit.common.Labeled;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.LocalizationManager;

public class OpportunitySummaryFragment extends Fragment implements Countable, Labeled {
    public static String cachedSummary;
    public static String cachedSummarySurveyId;
    public static String cachedSummaryProfileId;
    /**
     * Static, so the flag outlives the fragment instance; onActivityResult sets it and the next
     * onResume of any instance consumes it.
     */
    private static boolean pendingRefresh = false;

    /**
     * Static and shared by every instance, so the last setProfileAndInstanceIds call wins for all
     * of them.
     */
    private static String profileId;
    private static String instanceId;

    private LinearLayout summaryLayout;
    private WebView webView;


    @Override
    public int count() {
        return 22;
    }

    /**
     * Once the shared mailbox row is marked applied, only a toast is shown. Otherwise
     * ApplyActivity starts with the static ids and request code 34449, which onActivityResult
     * matches.
     */
    private void startApplyActivity(){
        if (MobiAuditApplication.mailboxRow.getApplyed()) {
            // if applyed prevent apply action
            Toast.makeText(MobiAuditApplication.getAppContext(), lookupLocalizedString("R.string.oppo_apply_applyed"), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getActivity(), ApplyActivity.class);

            intent.putExtra("EXTRAKEY_INSTANCE_ID", instanceId);
            intent.putExtra("EXTRAKEY_PROFILE_ID", profileId);

            startActivityForResult(intent, 34449);
        }
    }

    private void updateApplyMenuItem(final Menu menu) {
        MenuItem menuitem = menu.findItem(R.id.menu_apply);
        menuitem.setTitle(lookupLocalizedString("R.string.button_apply"));
    }

    private void updateApplyButton(final LinearLayout layout) {
        Button btn = (Button) layout.findViewById(R.id.buttonApply);
        btn.setText(lookupLocalizedString("R.string.button_apply"));

    }

    /**
     * Every visible label goes through LocalizationManager, keyed by strings spelled like resource
     * names rather than by R constants.
     */
    private String lookupLocalizedString(String key) {
        return LocalizationManager.getInstance().getString(key);
    }

    /**
     * The WebView call is posted to the UI thread. It is skipped when the fragment has no activity
     * or the view has not been created yet.
     */
    public void notifyWebSummaryLoaded(String summary) {
        final FragmentActivity activity = getActivity();
        if (null != activity) {
            activity.runOnUiThread(
                    new Runnable() {
                        public void run() {
                            if (null != webView)
                                webView.loadUrl("javascript:summaryLoaded()");
                        }
                    }

            );
        }


    }

    /**
     * Must run before onCreateView, which uses profileId to look up the profile and passes
     * instanceId to the page bridge.
     */
    public void setProfileAndInstanceIds(String _profileId, String _instanceId) {
        profileId = _profileId;
        instanceId = _instanceId;

    }

    @Override
    public String getLabel() {
        return lookupLocalizedString("R.string.web_survey_summary");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 34449:
                // Only a result that carries EXTRAKEY_SUCCESS set to true changes state; null
                // data, a missing extra or false are ignored.
                if (data != null && data.hasExtra("EXTRAKEY_SUCCESS")) {

                    MobiAudit activity = (MobiAudit) getActivity();
                    if (data.getBooleanExtra("EXTRAKEY_SUCCESS", false)) {
                        MobiAuditApplication.mailboxRow.setApplyed(true);
                        // The task-list refresh is deferred to onResume rather than done here.
                        pendingRefresh = true;
                        Toast.makeText(activity, lookupLocalizedString("R.string.oppo_apply_success_toast"), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                // do nothing
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.oo_summary_fragment, menu);
        // The inflated menu must contain menu_apply, or findItem returns null and setting the
        // title fails.
        updateApplyMenuItem(menu);
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {


        MobiAuditApplication.markSessionStart();
        setHasOptionsMenu(true);

        summaryLayout =
                (LinearLayout) inflater.inflate(
                        R.layout.opportunity_summary, container, false);

        updateApplyButton(summaryLayout);

        webView = (WebView) summaryLayout.findViewById(R.id.webView);

        final Button applyButton = (Button) summaryLayout.findViewById(R.id.buttonApply);
        applyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startApplyActivity();
            }
        });

        // Keeps this fragment object across configuration changes instead of recreating it.
        setRetainInstance(true);
        {

            webView.setInitialScale(100);
            webView.setVerticalScrollBarEnabled(false);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);
            }

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowUniversalAccessFromFileURLs(false);

            }

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(Html.fromHtml(message))
                            .setCancelable(false)
                            .setNegativeButton(lookupLocalizedString("R.string.button_ok"), null)
                            .setTitle(lookupLocalizedString("R.string.title_alert"));

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    // The dialog is not cancelable, so the OK button's default dismissal is what
                    // triggers this listener and releases the page.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            result.confirm();
                        }
                    });

                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    new AlertDialog.Builder(getActivity()).setTitle(lookupLocalizedString("R.string.title_confirm"))
                            .setMessage(message)
                            .setPositiveButton(lookupLocalizedString("R.string.button_ok"),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            result.confirm();
                                        }
                                    }).setNegativeButton(lookupLocalizedString("R.string.button_cancel"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            }).setCancelable(false).create().show();

                    return true;
                }

            });

        }
        ProfileManager profMgr = ProfileManager.getInstance();
        // The profile is looked up with whatever id was stored last and is passed to the bridge
        // unchecked.
        final Profile profile = profMgr.getProfileById(profileId);

        {
            // start to load oppsSummary.html
            OppsSummaryJSStaff summaryJSStaff = new OppsSummaryJSStaff();
            // The bridge is registered and its fields are filled before loadUrl starts the page,
            // so the page can use them as soon as it runs.
            webView.addJavascriptInterface(summaryJSStaff, "MobiAudit");
            summaryJSStaff.oppFragment = this;
            summaryJSStaff.profile = profile;





            summaryJSStaff.surveyId = instanceId;

            webView.loadUrl("file:///android_asset/www/opportunities/oppsSummary.html");

        }
        return summaryLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Apply is handled here, but the call still falls through to super, so this method does
        // not report the item as consumed.
        if (item.getItemId() == R.id.menu_apply)
            startApplyActivity();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // The flag is cleared first, so each successful apply triggers one refresh and sync. The
        // cast requires the host activity to be MobiAudit.
        if (pendingRefresh) {
            pendingRefresh = false;

            MobiAudit activity = (MobiAudit) getActivity();

            activity.refreshTaskList();

            activity.syncTaskList(true);
        }
        super.onResume();
    }
}
