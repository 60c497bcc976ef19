package com.cylara.mobiaudit.survey;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cylara.mobiaudit.AppConfig;
import com.cylara.mobiaudit.AuditApplication;
import com.cylara.mobiaudit.barcode.BarcodeListener;
import com.cylara.mobiaudit.barcode.BarcodeScanner;
import com.cylara.mobiaudit.common.ProgressDialogFragment;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Proto;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.dao.view.GetAccurateLocationFixDialog;
import com.cylara.mobiaudit.geolocation.GeoBroker;
import com.cylara.mobiaudit.javascript.CallbackScriptBuilder;
import com.cylara.mobiaudit.javascript.JavascriptExecutor;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.model.SessionLog;
import com.cylara.mobiaudit.model.surveyNotClosedDetection.SurveyNotClosedPrefs;
import com.cylara.mobiaudit.quotas.QuotasJSStuff;
import com.cylara.mobiaudit.util.FileUtil;
import com.cylara.mobiaudit.util.StringUtils;



import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * The survey screen: a WebView showing the survey's form, a downloaded resource of the inbox, served
 * through LocalFileContentProvider. The page talks to the app through MobiAuditJSStuff, registered
 * as "MobiAudit".
 *
 * Started with the extras "profileId", "surveyId" and "param"; a param containing "practice=1"
 * opens the survey in practice mode, where nothing is stored.
 *
 * The page's inputs (MobiAuditJSStuff) are screens started for a result; their results come back
 * to the page through runJavascript. GeoBroker is the page's location interface ("GeoBroker").
 */
public class SurveyActivity extends AppCompatActivity implements GetAccurateLocationFixDialog.LocationFixDialogClosedListenner {

    private static final String TAG = SurveyActivity.class.getName();

    /** The name under which the page finds MobiAuditJSStuff. */
    public static final String JS_INTERFACE_NAME = "MobiAudit";

    /** The name under which the page finds GeoBroker; it answers through the page's geo object. */
    public static final String GEO_INTERFACE_NAME = "GeoBroker";

    /** Request codes of the input screens; GetImage's photo and video pickers use 7885 and 7886. */
    static final int REQUEST_IMAGE = 7885;
    static final int REQUEST_VIDEO = 7886;
    static final int REQUEST_AUDIO = 7887;
    static final int REQUEST_BARCODE = 7888;
    static final int REQUEST_TEXT = 7889;
    static final int REQUEST_VIDEO_PLAYER = 7890;

    /** Extra of an input's request intent: the page's callback id for its result. */
    static final String EXTRA_CALLBACK_ID = "com.cylara.mobiaudit.survey.CALLBACK_ID";
    /**
     * The question the input answers; null for inputs that are not attachments.
     */
    static final String EXTRA_QUESTION_ID = "com.cylara.mobiaudit.survey.QUESTION_ID";

    /** Alias of the inbox resource that holds the survey form. */
    private static final String FORM_ALIAS = "survey.form";

    /** The survey screen that is open, or null. */
    public static SurveyActivity instance;

    /** The survey of the open survey screen, or null. */
    public static Survey currentSurvey;

    public String profileId;
    public String surveyId;
    public String param;
    public boolean practiceMode;

    public final ActiveTimeTracker activeTimeTracker = new ActiveTimeTracker();
    public CameraHelper cameraHelper;

    private WebView webView;
    private ProgressDialog progressDialog;
    private boolean sessionStarted;
    private boolean heartBeatStarted;

    /**
     * Package-visible so MobiAuditJSStuff can configure and start captures.
     */
    GetImage getImage;
    /** The request of the input screen that is open, kept for its result. */
    private Intent pendingInput;
    /**
     * Only one location callback is kept; a second request replaces the first one's id.
     */
    private int locationCallbackId;
    private BarcodeScanner barcodeScanner;
    private GeoBroker geoBroker;

    /**
     * Sums the time the survey screen (or an input screen on top of it) is in the foreground.
     */
    public static class ActiveTimeTracker {
        /**
         * -1 means no interval is running. Start and stop do nothing when repeated, so extra
         * resume or pause calls are not counted twice.
         */
        private long activeSince = -1;
        private long activeTime;

        public synchronized void activeTimeStart() {
            if (activeSince < 0) {
                activeSince = System.currentTimeMillis();
            }
        }

        public synchronized void activeTimeStop() {
            if (activeSince >= 0) {
                // Example: started at 1000 and stopped at 4000 adds 3000 ms.
                activeTime += System.currentTimeMillis() - activeSince;
                activeSince = -1;
            }
        }

        /** The summed active time in milliseconds, including a running interval. */
        public synchronized long getActiveTime() {
            return activeSince < 0 ? activeTime : activeTime + System.currentTimeMillis() - activeSince;
        }
    }

    /**
     * Tells whether the device has a camera to take pictures or videos with.
     */
    public class CameraHelper {
        public boolean isCameraAvailable() {
            PackageManager pm = getPackageManager();
            // FEATURE_CAMERA_ANY exists from API 17; older devices only report the back camera.
            return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                    || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        profileId = intent.getStringExtra("profileId");
        surveyId = intent.getStringExtra("surveyId");
        param = intent.getStringExtra("param");
        // This is a substring match, so practice=1 anywhere in the param enables practice mode.
        practiceMode = param != null && param.contains("practice=1");

        // The heartbeat notification opens this screen without a survey; the open survey screen
        // is below in the task, so this one just goes away.
        if (profileId == null || surveyId == null) {
            finish();
            return;
        }

        Inbox inbox = ProfileStore.getInstance().getInbox(profileId);
        Survey survey = inbox != null ? inbox.getSurveyById(surveyId) : null;
        if (survey == null) {
            Log.e(TAG, "Unknown survey " + surveyId + " of profile " + profileId);
            finish();
            return;
        }
        String formPath = findFormPath(inbox, survey);
        if (formPath == null) {
            Log.e(TAG, "No form for survey " + surveyId + " (proto " + survey.protoId + ")");
            Toast.makeText(this, "Survey form not found", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The statics are set only after every early return, so a screen that finishes at once
        // never becomes the current one.
        instance = this;
        currentSurvey = survey;
        AuditApplication.currentSurveyActivity = this;
        cameraHelper = new CameraHelper();
        getImage = new GetImage(this, new FilenameValidator());
        // Restores an input that was open when the screen was recreated, so its result can still
        // find its callback id.
        if (savedInstanceState != null) {
            getImage.restoreState(savedInstanceState);
            pendingInput = savedInstanceState.getParcelable("pendingInput");
            locationCallbackId = savedInstanceState.getInt("locationCallbackId");
        }

        webView = new WebView(this);
        setContentView(webView);
        setTitle(survey.getUnescapedName());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);
        // Registered before loadUrl, so the page finds window.MobiAudit from its first load.
        webView.addJavascriptInterface(new MobiAuditJSStuff(this), JS_INTERFACE_NAME);
        if (inbox.isQuotasSupport()) {
            webView.addJavascriptInterface(new QuotasJSStuff(this, ProfileManager.getInstance().getProfileById(profileId),
                    webView), "JSNativeQuotas");
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every finished page, including navigation inside the WebView.
                JavascriptExecutor.runScript(view, skipScriptsLoader());
            }
        });

        // GeoBroker is shared by the application; it is pointed at this screen here and detached
        // in onDestroy.
        geoBroker = ((AuditApplication) getApplication()).geoBroker;
        geoBroker.setActivity(this);
        geoBroker.setWebView(webView);
        webView.addJavascriptInterface(geoBroker, GEO_INTERFACE_NAME);
        // The Bluebird hardware scanner is open while the survey is in front (onResume/onPause).
        barcodeScanner = new BarcodeScanner(this, new BarcodeListener() {
            @Override
            public void onDataDecoded(int codeID, String value) {
                // The value is escaped and decoded with unescape, so no character of a barcode can
                // end the string literal.
                runJavascript("if (window.mobiAuditBarcode) { window.mobiAuditBarcode(" + codeID + ",unescape('"
                        + StringUtils.escapeNonAlphanumeric(value) + "')); }");
            }
        });

        // The form path is relative to external storage and is served under the content authority.
        webView.loadUrl(AuditApplication.getContentAuthority() + "/" + formPath);
        // Recorded so a survey left open can be detected later; onDestroy clears it only on a real
        // finish.
        new SurveyNotClosedPrefs(this).saveDetails(profileId, surveyId, survey, param);

        ContextCompat.startForegroundService(this, new Intent(this, HeartBeatService.class));
        // The flags make onDestroy stop only what was started, since early returns skip this part.
        heartBeatStarted = true;
        SessionLog.startSession();
        sessionStarted = true;
    }

    /**
     * The form's path relative to external storage: the downloaded inbox resource named by the
     * survey's proto id (GUID or alias), else the one with the alias "survey.form", else the first
     * HTML resource. Null when none of them has been downloaded.
     */
    private String findFormPath(Inbox inbox, Survey survey) {
        // A known Proto's proto survey id names the form; without one, the survey's protoId itself
        // is used.
        Proto proto = survey.protoId != null ? inbox.getProtoById().get(survey.protoId) : null;
        String protoId = proto != null ? proto.getProtoSurveyID() : survey.protoId;
        Resource byProto = null;
        Resource byAlias = null;
        Resource byType = null;
        // Resources whose file is not downloaded are skipped, so a fallback can win over a proto
        // match that is not yet on disk.
        for (Resource resource : inbox.getResources()) {
            if (resource == null || resource.getFilename() == null
                    || !FileUtil.fileExists(AuditApplication.getDataDirPath() + resource.getFilename())) {
                continue;
            }
            boolean protoAlias = protoId != null && (protoId.equals(resource.getGuid())
                    || (resource.getAliases() != null && resource.getAliases().contains(protoId)));
            if (byProto == null && protoAlias) {
                byProto = resource;
            }
            if (byAlias == null && resource.getAliases() != null && resource.getAliases().contains(FORM_ALIAS)) {
                byAlias = resource;
            }
            if (byType == null && ("text/html".equalsIgnoreCase(resource.getContentType())
                    || "html".equalsIgnoreCase(resource.getExtension())
                    || resource.getFilename().endsWith(".html"))) {
                byType = resource;
            }
        }
        // Priority: proto match, then the "survey.form" alias, then the first HTML resource.
        Resource form = byProto != null ? byProto : byAlias != null ? byAlias : byType;
        return form == null ? null : AuditApplication.getDataDirPath() + form.getFilename();
    }

    /**
     * Adds the skip scripts, which AuditApplication copies from the assets into the data folder,
     * to the page: the manifest first, then the library, both through LocalFileContentProvider.
     */
    private static String skipScriptsLoader() {
        String base = AuditApplication.getContentAuthority() + "/" + AuditApplication.getDataDirPath();
        // async=false makes the added scripts run in insertion order, so the manifest runs before
        // the library.
        return "['" + base + AppConfig.SKIP_SCRIPT_MANIFEST_FILE_NAME + "','" + base + AppConfig.SKIP_SCRIPT_FILE_NAME
                + "'].forEach(function(u){var s=document.createElement('script');s.src=u;s.async=false;"
                + "document.head.appendChild(s);});";
    }

    /**
     * Asks the page to save its answers now (used when an input screen on top is left).
     */
    public void submitAnswers() {
        runJavascript("if (window.mobiAuditSubmit) { window.mobiAuditSubmit(); }");
    }

    /**
     * Runs the script in the survey page on the UI thread; ignored before the page exists.
     */
    public void runJavascript(final String script) {
        if (script == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // webView is null after onDestroy, so late scripts are dropped.
                if (webView != null) {
                    JavascriptExecutor.runScript(webView, script);
                }
            }
        });
    }

    public void showProgressDialog(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing screen gets no dialog. An open dialog just gets the new text.
                if (isFinishing()) {
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage(message);
                    return;
                }
                progressDialog = ProgressDialogFragment.showProgress(SurveyActivity.this, message);
            }
        });
    }

    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        // the window is already gone
                    }
                    // Cleared either way, so the next show creates a new dialog.
                    progressDialog = null;
                }
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Opens an input screen for a result; the page's callback id (and question id) travel in the
     * request, which is kept until the result comes.
     */
    void startInput(final Intent intent, final int requestCode, int callbackId, String questionId) {
        // The extras are set before the intent is kept, so the saved pendingInput carries the ids
        // across recreation.
        intent.putExtra(EXTRA_CALLBACK_ID, callbackId).putExtra(EXTRA_QUESTION_ID, questionId);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only one request is kept; a later startInput replaces it.
                pendingInput = intent;
                startActivityForResult(intent, requestCode);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Photo and video results go to GetImage, which keeps its own state apart from
        // pendingInput.
        if (requestCode == REQUEST_IMAGE) {
            getImage.onImageActivityResult(resultCode, data);
            return;
        }
        if (requestCode == REQUEST_VIDEO) {
            getImage.onVideoActivityResult(resultCode, data);
            return;
        }
        // Without a kept request there is no callback id, so the result is dropped.
        if (pendingInput == null) {
            return;
        }
        int callbackId = pendingInput.getIntExtra(EXTRA_CALLBACK_ID, 0);
        // A cancelled input or one without data gives (false) to the callback.
        boolean ok = resultCode == RESULT_OK && data != null;
        String script = CallbackScriptBuilder.buildCallbackScript(callbackId, false);
        if (requestCode == REQUEST_AUDIO && ok) {
            Uri output = pendingInput.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            script = CallbackScriptBuilder.buildCallbackScript(callbackId, true,
                    addAttachment(output, "audio", pendingInput.getStringExtra(EXTRA_QUESTION_ID)),
                    String.valueOf(data.getCharSequenceExtra("length")));
        } else if (requestCode == REQUEST_BARCODE && ok) {
            script = CallbackScriptBuilder.buildCallbackScript(callbackId, true,
                    data.getStringExtra("SCAN_RESULT"), data.getStringExtra("SCAN_RESULT_FORMAT"));
        } else if (requestCode == REQUEST_TEXT && ok) {
            script = CallbackScriptBuilder.buildCallbackScript(callbackId, true, data.getStringExtra("EXTRAKEY_VALUE"));
        } else if (requestCode == REQUEST_VIDEO_PLAYER && data != null) {
            script = CallbackScriptBuilder.buildCallbackScript(callbackId, resultCode == RESULT_OK,
                    data.getStringExtra("result"), data.getIntExtra("currentPosition", 0));
        }
        // Cleared before the callback runs, so a new input started by the page is not lost.
        pendingInput = null;
        runJavascript(script);
    }

    /**
     * Records a file of the survey's folder as an attachment of the survey; returns its id.
     */
    private String addAttachment(Uri file, String type, String questionId) {
        // The random id is also the key in the survey's attachment map.
        String id = UUID.randomUUID().toString();
        AttachmentImage attachment = new AttachmentImage();
        attachment.setId(id);
        // Name and stored path both come from the Uri's last segment; the stored path is relative:
        // profileId/surveyId/file.
        attachment.setOriginalName(file.getLastPathSegment());
        attachment.setFilename(profileId + "/" + surveyId + "/" + file.getLastPathSegment());
        attachment.setFileSizeInBytes(new File(file.getPath()).length());
        attachment.setQid(questionId);
        attachment.setType(type);
        HashMap<String, AttachmentImage> attachments = AttachmentStore.getInstance().getAttachments(profileId, surveyId);
        attachments.put(id, attachment);
        // The whole map is written back with the new entry.
        AttachmentStore.getInstance().saveAttachments(profileId, surveyId, attachments);
        currentSurvey.setHasAttachments(true);
        currentSurvey.addToImageCount(1);
        return id;
    }

    /** Waits for a fix of the accuracy (meters) or the timeout; the result goes to the callback. */
    void showLocationFixDialog(int accuracy, int timeoutSeconds, int callbackId) {
        locationCallbackId = callbackId;
        GetAccurateLocationFixDialog.newInstance(accuracy, timeoutSeconds).show(getSupportFragmentManager(), "locationFixDialog");
    }

    /** Hands (accurate fix reached, last location as JSON or null) to the page's callback. */
    @Override
    public void locationFixDialogClosed(boolean withSuccess, Location finalLocation) {
        // Example: {"latitude":48.1,"longitude":11.5,"accuracy":12.0,"time":...}; time is
        // milliseconds since the epoch.
        String location = finalLocation == null ? null : "{\"latitude\":" + finalLocation.getLatitude()
                + ",\"longitude\":" + finalLocation.getLongitude() + ",\"accuracy\":" + finalLocation.getAccuracy()
                + ",\"time\":" + finalLocation.getTime() + "}";
        runJavascript(CallbackScriptBuilder.buildCallbackScript(locationCallbackId, withSuccess, location));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getImage.saveState(outState);
        // Kept across recreation, so a result arriving afterwards still has its callback id.
        outState.putParcelable("pendingInput", pendingInput);
        outState.putInt("locationCallbackId", locationCallbackId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activeTimeTracker.activeTimeStart();
        // Null when onCreate returned early.
        if (barcodeScanner != null) {
            barcodeScanner.open();
        }
    }

    @Override
    protected void onPause() {
        activeTimeTracker.activeTimeStop();
        if (barcodeScanner != null) {
            barcodeScanner.close();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the page's own history; only then does it leave the survey.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // This also runs for screens that finished early, so each step checks what onCreate set
        // up.
        hideProgressDialog();
        if (geoBroker != null) {
            geoBroker.setActivity(null);
            geoBroker.setWebView(null);
        }
        // Only a real finish clears the open-survey record; a recreation keeps it.
        if (isFinishing()) {
            new SurveyNotClosedPrefs(this).clearSurvey();
        }
        if (heartBeatStarted) {
            stopService(new Intent(this, HeartBeatService.class));
        }
        // Practice sessions are started but never written.
        if (sessionStarted && !practiceMode) {
            try {
                SessionLog.endSession(profileId, surveyId);
            } catch (Exception e) {
                Log.e(TAG, "Cannot write the session log", e);
            }
        }
        // A newer survey screen may already own the statics; only this screen's own values are
        // cleared.
        if (instance == this) {
            instance = null;
            currentSurvey = null;
        }
        if (AuditApplication.currentSurveyActivity == this) {
            AuditApplication.currentSurveyActivity = null;
        }
        if (webView != null) {
            // The interface is removed and webView nulled, so runJavascript drops any late
            // scripts.
            webView.removeJavascriptInterface(JS_INTERFACE_NAME);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
