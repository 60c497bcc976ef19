package com.cylara.mobiaudit.survey;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.internal.bind.util.ISO8601Utils;
import com.cylara.mobiaudit.AuditApplication;
import com.cylara.mobiaudit.audio.AudioHandler;
import com.cylara.mobiaudit.barcodeScanner.SimpleScannerActivity;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.javascript.CallbackScriptBuilder;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.storage.DatasetColumn;
import com.cylara.mobiaudit.storage.ExpressionToSqlConverter;
import com.cylara.mobiaudit.storage.RawDatasetDatabase;
import com.cylara.mobiaudit.storage.RelationalDatabase;
import com.cylara.mobiaudit.util.FileUtil;
import com.cylara.mobiaudit.video.VideoPlayerActivity;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The survey page's JavaScript interface (window.MobiAudit). The answers are kept, as the page
 * gives them, in {@code <data dir><profileId>/<surveyId>/answers.txt}, which SurveyTransfer
 * uploads. In practice mode nothing is stored.
 */
public class MobiAuditJSStuff {

    private static final String TAG = MobiAuditJSStuff.class.getName();

    /** Survey status values as SurveyTransfer uploads them. */
    public static final String STAT_COMPLETE = "complete";
    public static final String STAT_INCOMPLETE = "incomplete";

    /** Placeholder in a file name pattern for the running number. */
    public static final String COUNTER_PLACEHOLDER = "%COUNTER%";

    /**
     * The screen this interface was registered on; ids, practice mode and callbacks all come from
     * it.
     */
    private final SurveyActivity activity;

    public MobiAuditJSStuff(SurveyActivity activity) {
        this.activity = activity;
    }

    /**
     * Built from the activity's current ids on every call.
     */
    private String answersPath() {
        return AuditApplication.getDataDirPath() + activity.profileId + "/" + activity.surveyId + "/answers.txt";
    }

    /**
     * Stores the page's answers (any text, usually JSON), replacing the earlier ones.
     */
    @JavascriptInterface
    public boolean saveAnswers(String answersJson) {
        if (activity.practiceMode) {
            return true;
        }
        // The page gets whatever FileUtil reports, so it learns when the write failed.
        return FileUtil.writeToFile(answersPath(), answersJson, false);
    }

    /**
     * Hands the stored answers to the page's callback, "" when there are none (always "" in
     * practice mode).
     */
    @JavascriptInterface
    public void loadAnswers(int callbackId) {
        // A missing file (null) goes to the page as "", so the callback never gets null.
        String answers = activity.practiceMode ? null : FileUtil.readFile(answersPath());
        activity.runJavascript(CallbackScriptBuilder.buildCallbackScript(callbackId, answers == null ? "" : answers));
    }

    /**
     * Queries a dataset of the profile: a raw dataset named by its resource's GUID or alias, else
     * a relational table of that name. The expression is a JSON expression tree (empty for all
     * rows), whose literals go to the SQL as parameters. The callback gets (true, JSON array of
     * row objects) or (false, error text).
     */
    @JavascriptInterface
    public void queryDataset(String name, String expression, int callbackId) {
        Resource dataset = null;
        for (Resource resource : ProfileStore.getInstance().getInbox(activity.profileId).getResources()) {
            // Only JSON resources with a column list count as raw datasets. The loop does not stop
            // at a match, so when several resources fit, the last one wins.
            if ("json".equalsIgnoreCase(resource.getExtension()) && !resource.getColumns().isEmpty()
                    && (name.equals(resource.getGuid()) || (resource.getAliases() != null && resource.getAliases().contains(name)))) {
                dataset = resource;
            }
        }
        ExpressionToSqlConverter converter = new ExpressionToSqlConverter();
        // Literals become parameters collected by the converter, so getParameters is only complete
        // after toSql has run.
        converter.setParameterized(true);
        String table = name;
        String columns = "*";
        SQLiteDatabase database;
        if (dataset != null) {
            // Column names go to the converter only for raw datasets; relational tables get none.
            converter.setColumnNames(dataset.getColumns());
            columns = "";
            for (DatasetColumn column : dataset.getColumns()) {
                // Example: columns id and a"b give "id","a""b".
                columns += (columns.length() == 0 ? "\"" : ",\"") + column.getName().replace("\"", "\"\"") + "\"";
            }
            // A raw dataset's table is named by its GUID, even when the page asked by alias.
            table = dataset.getGuid();
            database = new RawDatasetDatabase(activity, activity.profileId).openReadableDatabase();
        } else {
            database = new RelationalDatabase(activity, activity.profileId).openReadableDatabase();
        }
        try {
            // Quotes inside the table name are doubled, so the name stays one identifier.
            String sql = "SELECT " + columns + " FROM \"" + table.replace("\"", "\"\"") + "\""
                    + (expression == null || expression.length() == 0 ? "" : " WHERE " + converter.toSql(expression));
            // Parameters are read here, after toSql, so the bind arguments match the placeholders.
            Cursor cursor = database.rawQuery(sql, converter.getParameters().toArray());
            JSONArray rows = new JSONArray();
            while (cursor.moveToNext()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Strings stay strings and NULL becomes JSON null; integer and float columns
                    // are read as doubles, so 3 arrives as 3.0.
                    row.put(cursor.getColumnName(i), cursor.getType(i) == Cursor.FIELD_TYPE_STRING
                            ? cursor.getString(i) : cursor.isNull(i) ? JSONObject.NULL : (Object) cursor.getDouble(i));
                }
                rows.put(row);
            }
            cursor.close();
            activity.runJavascript(CallbackScriptBuilder.buildCallbackScript(callbackId, true, rows.toString()));
        } catch (Exception e) {
            Log.e(TAG, "Dataset query failed: " + name, e);
            // Any failure, such as a bad expression or an unknown table, reaches the page as
            // (false, message); the message may be null.
            activity.runJavascript(CallbackScriptBuilder.buildCallbackScript(callbackId, false, e.getMessage()));
        } finally {
            // The database is closed on success and on failure.
            database.close();
        }
    }

    @JavascriptInterface
    public boolean isPracticeMode() {
        return activity.practiceMode;
    }

    @JavascriptInterface
    public String getSurveyId() {
        return activity.surveyId;
    }

    /**
     * Keeps the survey as started but not complete and closes the screen.
     */
    @JavascriptInterface
    public void suspend() {
        close(STAT_INCOMPLETE);
    }

    /**
     * Marks the survey complete, so the next sync uploads it as such, and closes the screen.
     */
    @JavascriptInterface
    public void complete() {
        close(STAT_COMPLETE);
    }

    /**
     * Status is saved only when the current survey is this screen's survey; otherwise the screen
     * still finishes without storing anything.
     */
    private void close(final String stat) {
        if (!activity.practiceMode) {
            Survey survey = SurveyActivity.currentSurvey;
            if (survey != null && activity.surveyId.equals(survey.getId())) {
                markSaved(survey, stat);
                // The profile is written before the screen goes, so the new status is persisted.
                ProfileStore.getInstance().save(activity.profileId);
            } else {
                Log.w(TAG, "No current survey to mark " + stat);
            }
        }
        // JavascriptInterface methods run on a WebView background thread; finish() must run on the
        // UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        });
    }

    /**
     * Sets status, work flag, saved flag and save time of the survey.
     */
    private static void markSaved(Survey survey, String stat) {
        // UTC ISO 8601 text with milliseconds.
        survey.lastSaved = ISO8601Utils.format(new Date(), true);
        survey.markSaved(stat);
    }

    /**
     * Takes a photo with the camera or, when the gallery is allowed, picks photos there. GetImage
     * stores each one with its thumbnail (at most thumbWidth x thumbHeight) and metadata, then runs
     * the page's success format with (attachment id, "image"), or the failure format with a message.
     * The attachment is named by the pattern (%COUNTER%, %ORIGINALFILENAME%), or by its file.
     */
    @JavascriptInterface
    public void getImage(final String callbackWin, final String callbackFail, final String questionId,
                         final int thumbWidth, final int thumbHeight, final String filenamePattern, final boolean galleryAllowed) {
        // The settings are applied right before the capture starts, so this capture uses them.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The pattern and gallery flag live on the one shared GetImage, so each call
                // overrides the previous call's values.
                activity.getImage.setFilenamePattern(filenamePattern);
                activity.getImage.setGalleryAllowed(galleryAllowed);
                activity.getImage.startImageCapture(callbackWin, callbackFail, questionId, thumbWidth, thumbHeight);
            }
        });
    }

    /**
     * Takes or picks a video; as getImage, with (attachment id, "video") for the success format.
     */
    @JavascriptInterface
    public void getVideo(final String callbackWin, final String callbackFail, final String questionId, final String filenamePattern) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getVideo leaves the gallery flag as the last getImage call set it.
                activity.getImage.setFilenamePattern(filenamePattern);
                activity.getImage.startVideoCapture(callbackWin, callbackFail, questionId);
            }
        });
    }

    /**
     * Records audio into a new file of the survey's folder; the callback gets (true, attachment
     * id, length shown) or (false).
     */
    @JavascriptInterface
    public void recordAudio(String questionId, int callbackId) {
        // The output Uri is created now and kept in the request, so onActivityResult knows which
        // file to record as the attachment.
        Intent intent = new Intent(activity, AudioHandler.class)
                .putExtra(MediaStore.EXTRA_OUTPUT, AudioAttachmentHandler.createOutputUri(AudioAttachmentHandler.MEDIA_TYPE_AUDIO));
        activity.startInput(intent, SurveyActivity.REQUEST_AUDIO, callbackId, questionId);
    }

    /**
     * Scans a barcode with the camera; the callback gets (true, contents, format name) or (false).
     */
    @JavascriptInterface
    public void scanBarcode(int callbackId) {
        activity.startInput(new Intent(activity, SimpleScannerActivity.class), SurveyActivity.REQUEST_BARCODE, callbackId, null);
    }

    /**
     * Edits a text full screen under the rule type (4 decimal, 6 and 21-25 integer, 26 from the
     * hardware barcode scanner, others text); the callback gets (true, trimmed text) or (false).
     */
    @JavascriptInterface
    public void editText(String title, String value, int ruleType, boolean singleLine, int callbackId) {
        Intent intent = new Intent(activity, TextBoxActivity.class)
                .putExtra("EXTRAKEY_TITLE", title)
                .putExtra("EXTRAKEY_VALUE", value)
                .putExtra("EXTRAKEY_RULETYPE", ruleType)
                .putExtra("EXTRAKEY_SINGLE_LINE", singleLine)
                .putExtra("EXTRAKEY_STRING_DONE", LocalizationManager.getInstance().getString("R.string.button_done"))
                .putExtra("EXTRAKEY_STRING_HINT", LocalizationManager.getInstance().getString("R.string.hint_enter_comment"));
        activity.startInput(intent, SurveyActivity.REQUEST_TEXT, callbackId, null);
    }

    /**
     * Plays a video (a path or Uri) full screen from startTime (ms); whatToDoInTheEnd is
     * "closeActivity", "restartVideo" or anything else to stay paused. The callback gets (ended
     * without error, "onCompletionListener"/"onBackPressed"/"onErrorListener", position).
     */
    @JavascriptInterface
    public void playVideo(String filePath, int startTime, boolean canBeStopped, String whatToDoInTheEnd, int callbackId) {
        Intent intent = new Intent(activity, VideoPlayerActivity.class)
                .putExtra("filePath", filePath)
                .putExtra("startTime", startTime)
                .putExtra("showMediaController", true)
                .putExtra("canBeStopped", canBeStopped)
                .putExtra("showInFullScreen", true)
                .putExtra("showLoading", true)
                .putExtra("whatToDoInTheEnd", whatToDoInTheEnd)
                .putExtra("callback", String.valueOf(callbackId));
        activity.startInput(intent, SurveyActivity.REQUEST_VIDEO_PLAYER, callbackId, null);
    }

    /**
     * Waits, in a dialog, for a location fix of the accuracy (meters) or the timeout; the callback
     * gets (accuracy reached, last location as JSON or null).
     */
    @JavascriptInterface
    public void getAccurateLocation(final int accuracy, final int timeoutSeconds, final int callbackId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showLocationFixDialog(accuracy, timeoutSeconds, callbackId);
            }
        });
    }

    /**
     * The first name the pattern gives that no attachment of the survey uses yet (compared without
     * extension, ignoring case and deleted attachments). A pattern with %COUNTER% has it replaced
     * by 1, 2, 3...; otherwise (an empty pattern counts as "attachment") the pattern itself is tried first, then pattern_2, pattern_3...
     * The result has no extension; the caller adds it.
     */
    public static String getFirstFreeAttachmentName(String pattern, String profileId, String surveyId) {
        // A null or empty pattern is treated as "attachment".
        if (pattern == null || pattern.length() == 0) {
            pattern = "attachment";
        }
        // Both full names and names without extension count as used, so "photo" is taken when
        // "photo.jpg" exists.
        Set<String> used = new HashSet<String>();
        HashMap<String, AttachmentImage> attachments = AttachmentStore.getInstance().getAttachments(profileId, surveyId);
        for (AttachmentImage attachment : attachments.values()) {
            if (attachment == null || attachment.isDeleted() || attachment.getOriginalName() == null) {
                continue;
            }
            String name = attachment.getOriginalName();
            used.add(name.toLowerCase(Locale.US));
            int dot = name.lastIndexOf('.');
            // dot > 0 keeps a name that only starts with a dot, such as ".x", whole.
            if (dot > 0) {
                used.add(name.substring(0, dot).toLowerCase(Locale.US));
            }
        }

        boolean counter = pattern.contains(COUNTER_PLACEHOLDER);
        // Without the placeholder, the pattern itself is tried before any suffix.
        if (!counter && !used.contains(pattern.toLowerCase(Locale.US))) {
            return pattern;
        }
        // Example: with "a" and "a_2" used, pattern "a" gives "a_3"; with "img_1" used,
        // "img_%COUNTER%" gives "img_2". The loop ends only on a free name.
        for (int i = counter ? 1 : 2; ; i++) {
            String candidate = counter
                    ? pattern.replace(COUNTER_PLACEHOLDER, String.valueOf(i))
                    : pattern + "_" + i;
            if (!used.contains(candidate.toLowerCase(Locale.US))) {
                return candidate;
            }
        }
    }
}
