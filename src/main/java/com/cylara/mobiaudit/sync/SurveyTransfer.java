/*
 * Holds the app's calls to the survey server and the two-step attachment upload. Most public calls
 * go through post, which builds each request with newClient, and reports failure as null text or
 * false. Uploading a survey reads answers.txt, sends each pending attachment (marking it synced
 * and saving the store one at a time), and only then posts UploadSurvey and marks the survey
 * synced through SyncManager. An empty answers file or attachment raises EmptyFileException, which
 * syncSurvey turns into false. downloadResource repeats the session retry itself because it reads
 * bytes rather than text.
 */
package com.cylara.mobiaudit.sync;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cylara.mobiaudit.AuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.AttachmentStore;
import com.cylara.mobiaudit.model.FileNamer;
import com.cylara.mobiaudit.sync.dao.MHUploadAttachmentResponse;
import com.cylara.mobiaudit.sync.dao.UploadAttachmentResponse;
import com.cylara.mobiaudit.util.FileUtil;
import com.cylara.mobiaudit.util.HttpFileClient;
import com.cylara.mobiaudit.util.StringUtils;
import com.cylara.mobiaudit.util.view.ProgressListener;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The calls to the survey server. Each is a form POST to {@code <profile url>/mobiaudit/<Name>.asp}
 * with the profile's username and password (and its session cookies). A 401 "Unauthorized" makes a
 * new session and tries once more.
 *
 * A survey's answers are read from {@code <data dir><profileId>/<surveyId>/answers.txt}; its
 * attachments are the AttachmentStore entries of the survey.
 */
public class SurveyTransfer {

    private static final String TAG = SurveyTransfer.class.getName();

    /**
     * createSession and isOk treat any answer containing this marker as a failed login, even when
     * the status is 200.
     */
    private static final String AUTHENTICATION_FAILURE = "authenticationFailure";

    private SurveyTransfer() {
    }

    /**
     * The inbox JSON; text containing "authenticationFailure" on a failed login; null when the
     * server cannot be reached.
     */
    public static String fetchInbox(Profile profile) {
        // post returns an Answer with null text for a null profile, so a null profile reads the
        // same as an unreachable server.
        return post(profile, "GetInbox", null).text;
    }

    /**
     * The quotas JSON (QuotasResponse) changed since the given mark of the last import (null: all
     * of them); null when the server cannot be reached.
     */
    public static String fetchQuotas(Profile profile, String lastSynced) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        // A null mark is still sent, as an empty LastSynced field, so the server always receives
        // the field.
        params.put("LastSynced", lastSynced == null ? "" : lastSynced);
        return post(profile, "GetQuotas", params).text;
    }

    /**
     * Logs in and keeps the session cookie in the profile's cookie store; the server's answer on
     * success, null otherwise.
     */
    public static String createSession(Profile profile) {
        if (profile == null) {
            return null;
        }
        // Builds its client directly instead of calling post, so a 401 here never leads into
        // another createSession.
        HttpFileClient client = newClient(profile, "CreateSession", null);
        String result = client.postTextWithRetry();
        // All three must hold for success: some text, status 200 and no failure marker. For
        // example, a 200 answer containing "authenticationFailure" yields null.
        if (result == null || client.getStatusCode() != 200 || result.contains(AUTHENTICATION_FAILURE)) {
            return null;
        }
        return result;
    }

    /**
     * Tells the server to stop sending push messages for this profile; the server's answer or
     * null.
     */
    public static String unregisterPush(Profile profile) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("application", "1001");
        return post(profile, "UnregisterNotification", params).text;
    }

    /**
     * Uploads the survey's new attachments and then its answers.
     */
    public static boolean syncSurvey(Survey survey) {
        try {
            // upload throws EmptyFileException when the answers or an attachment are empty; it is
            // logged and turned into false here so callers only see a boolean.
            return upload(survey);
        } catch (EmptyFileException e) {
            Log.w(TAG, "Nothing to upload for " + survey.getId(), e);
            return false;
        }
    }

    /**
     * The same upload as syncSurvey, for one survey submitted from the inbox.
     */
    public static boolean syncSingleSurvey(Survey survey) {
        return syncSurvey(survey);
    }

    /**
     * Removes (declines) the survey on the server; true when the server confirmed it.
     */
    public static boolean removeSurvey(Survey survey) {
        // Returns false without any request when there is no survey or no profile to post as.
        if (survey == null || survey.getProfile() == null) {
            return false;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("SurveyInstanceID", survey.getServerID());
        params.put("reason", survey.declineReason);
        Answer answer = post(survey.getProfile(), "RemoveSurvey", params);
        // True only for a 200 answer without the failure marker whose JSON status is "ok".
        return isOk(answer);
    }

    /**
     * Downloads the resource into the data folder, under the name FileNamer gives it.
     */
    public static boolean downloadResource(Profile profile, Resource resource, ProgressListener listener) {
        if (profile == null || resource == null) {
            return false;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("GUID", resource.getGuid());
        HttpFileClient client = newClient(profile, "GetResource", params);
        byte[] data = client.executeForBytes(listener);
        // Retries only when bytes came back, the status is 401 "Unauthorized" and a new session
        // was made. The new client replaces the old one, so the checks below read the retry's
        // status.
        if (data != null && isUnauthorized(client) && createSession(profile) != null) {
            client = newClient(profile, "GetResource", params);
            data = client.executeForBytes(listener);
        }
        if (data == null) {
            return false;
        }
        // The reason is left in the static HttpFileClient.lastException, the same field
        // ResourceSyncTask attaches as the cause of its connection errors.
        if (client.getStatusCode() != 200) {
            HttpFileClient.lastException = new IOException("HTTP " + client.getStatusCode() + " "
                    + client.getStatusMessage() + " for resource " + resource.getGuid());
            return false;
        }
        // A 200 answer with zero bytes is still a failure, and it returns before anything is
        // written to disk.
        if (data.length == 0) {
            HttpFileClient.lastException = new EmptyFileException("Empty resource " + resource.getGuid());
            return false;
        }
        // A resource that already has a filename keeps it, so a new download replaces the same
        // file. Only an unnamed one gets a FileNamer name, which is stored back on the resource.
        String name = resource.getFilename();
        if (name == null) {
            name = FileNamer.buildFileName(profile, resource);
            resource.setFilename(name);
        }
        String path = AuditApplication.getDataDirPath() + name;
        // Creates the parent folders first so that a name containing folders can be written.
        FileUtil.ensureParentDirs(path);
        return FileUtil.writeBytes(path, data);
    }

    private static boolean upload(Survey survey) {
        Profile profile = survey.getProfile();
        if (profile == null) {
            return false;
        }
        String dir = AuditApplication.getDataDirPath() + profile.getId() + "/" + survey.getId() + "/";
        String answers = FileUtil.readFile(dir + "answers.txt");
        // Missing or empty answers throw instead of returning false, so syncSurvey can log the
        // reason.
        if (answers == null || answers.length() == 0) {
            throw new EmptyFileException("No answers for survey " + survey.getId());
        }

        AttachmentStore store = AttachmentStore.getInstance();
        HashMap<String, AttachmentImage> attachments = store.getAttachments(profile.getId(), survey.getId());
        if (attachments != null) {
            for (AttachmentImage attachment : attachments.values()) {
                // Skipping deleted and already synced entries means that a sync repeated after a
                // partial failure only sends what is still pending.
                if (attachment.isDeleted() || attachment.isSynced()) {
                    continue;
                }
                // The first failed attachment stops the upload, so the answers are never posted
                // while an attachment is missing.
                if (!uploadAttachment(survey, attachment)) {
                    return false;
                }
                // Marked and saved after each success, so if a later attachment fails, the ones
                // already sent are not sent again next time.
                attachment.setSynced(true);
                store.saveAttachments(profile.getId(), survey.getId(), attachments);
            }
        }

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("SurveyInstanceID", survey.getServerID());
        params.put("LocalID", survey.getId());
        params.put("ProtoSurveyID", survey.protoId);
        params.put("Stat", survey.getStat());
        params.put("Answers", answers);
        // Reached only after every pending attachment was accepted.
        if (!isOk(post(profile, "UploadSurvey", params))) {
            return false;
        }
        // The survey is marked synced only after the server confirmed the answers.
        SyncManager.getInstance().markSynced(survey);
        return true;
    }

    /**
     * Asks for an upload slot (UploadAttachmentResponse), then posts the file, base64-encoded,
     * with the slot's form data to the given upload URL (MHUploadAttachmentResponse).
     */
    private static boolean uploadAttachment(Survey survey, AttachmentImage attachment) {
        Profile profile = survey.getProfile();
        byte[] content = readBytes(AuditApplication.getDataDirPath() + attachment.getFilename());
        if (content == null || content.length == 0) {
            throw new EmptyFileException("Empty attachment " + attachment.getFilename());
        }

        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("SurveyInstanceID", survey.getServerID());
        params.put("AttachmentID", attachment.getId());
        params.put("FileName", attachment.getOriginalName());
        params.put("ProtoQuestionID", attachment.getQid());
        params.put("Type", attachment.getType());
        // The size of the raw file, not of its base64 text.
        params.put("FileSizeInBytes", String.valueOf(content.length));
        Answer slotAnswer = post(profile, "GetAttachmentUploadUrl", params);
        UploadAttachmentResponse slot = parse(slotAnswer.text, UploadAttachmentResponse.class);
        // Without status "ok" and an upload URL there is nowhere to send the file.
        if (slot == null || !"ok".equalsIgnoreCase(slot.getStatus()) || slot.getUploadUrl() == null) {
            return false;
        }

        StringBuilder form = new StringBuilder();
        // The slot's fields come first, in the map's order, and data comes last. For example,
        // formData {k: v} gives k=v&data=<encoded base64>.
        if (slot.getFormData() != null) {
            for (Map.Entry<String, String> entry : slot.getFormData().entrySet()) {
                form.append(StringUtils.urlEncode(entry.getKey())).append('=')
                        .append(StringUtils.urlEncode(entry.getValue())).append('&');
            }
        }
        // NO_WRAP keeps the base64 text free of line breaks before it is URL-encoded.
        form.append("data=").append(StringUtils.urlEncode(Base64.encodeToString(content, Base64.NO_WRAP)));

        // A plain client instead of newClient: the upload URL gets no username or password, only
        // the profile's cookies.
        HttpFileClient client = new HttpFileClient();
        client.setUrl(slot.getUploadUrl());
        client.setCookieStore(profile.getCookieStore());
        client.setPostData(form.toString());
        MHUploadAttachmentResponse uploaded = parse(client.postTextWithRetry(), MHUploadAttachmentResponse.class);
        return uploaded != null && "ok".equalsIgnoreCase(uploaded.getStatus());
    }

    private static byte[] readBytes(String path) {
        File file = new File(path);
        // A relative path is resolved against the external storage root.
        if (!file.isAbsolute()) {
            file = new File(Environment.getExternalStorageDirectory(), path);
        }
        try {
            return FileUtils.readFileToByteArray(file);
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + file, e);
            return null;
        }
    }

    /** The answer text and status of one call. */
    private static class Answer {
        /**
         * text is null when nothing came back. status stays 0 when no request was made.
         */
        String text;
        int status;
    }

    /**
     * Posts to the named call; on 401 "Unauthorized" makes a new session and posts once more.
     */
    private static Answer post(Profile profile, String name, Map<String, String> params) {
        Answer answer = new Answer();
        if (profile == null) {
            // A null profile yields null text and status 0 without any request.
            return answer;
        }
        HttpFileClient client = newClient(profile, name, params);
        answer.text = client.postTextWithRetry();
        // If createSession fails, the first 401 answer is kept and returned as it is.
        if (answer.text != null && isUnauthorized(client) && createSession(profile) != null) {
            client = newClient(profile, name, params);
            answer.text = client.postTextWithRetry();
        }
        // The status is read from whichever client ran last, so after a retry it belongs to the
        // retry.
        answer.status = client.getStatusCode();
        return answer;
    }

    private static boolean isUnauthorized(HttpFileClient client) {
        // Both the code and the reason phrase must match. A 401 with another message gets no new
        // session.
        return client.getStatusCode() == 401 && "Unauthorized".equals(client.getStatusMessage());
    }

    private static boolean isOk(Answer answer) {
        if (answer.text == null || answer.status != 200 || answer.text.contains(AUTHENTICATION_FAILURE)) {
            return false;
        }
        // Only the status field of the JSON is read. Any answer with "status":"ok", in any letter
        // case, passes.
        MHUploadAttachmentResponse status = parse(answer.text, MHUploadAttachmentResponse.class);
        return status != null && "ok".equalsIgnoreCase(status.getStatus());
    }

    private static <T> T parse(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonSyntaxException e) {
            // Malformed JSON is logged with the full answer and read as null, which callers treat
            // as failure.
            Log.w(TAG, "Unexpected answer: " + json, e);
            return null;
        }
    }

    /** A POST of the profile's credentials and the given fields to <url>/mobiaudit/<name>.asp. */
    public static HttpFileClient newClient(Profile profile, String name, Map<String, String> params) {
        StringBuilder body = new StringBuilder();
        // Credentials always come first, then params in insertion order, which LinkedHashMap
        // keeps. For example, fetchQuotas with mark m sends username=…&password=…&LastSynced=m.
        body.append("username=").append(StringUtils.urlEncode(profile.getUsername()));
        body.append("&password=").append(StringUtils.urlEncode(profile.getPassword()));
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                body.append('&').append(StringUtils.urlEncode(entry.getKey()))
                        .append('=').append(StringUtils.urlEncode(entry.getValue()));
            }
        }
        HttpFileClient client = new HttpFileClient();
        // Locale.US keeps the formatted URL the same whatever the device's language.
        client.setUrl(String.format(Locale.US, "%s/mobiaudit/%s.asp", profile.getUrl(), name));
        client.setCookieStore(profile.getCookieStore());
        client.setBody(body.toString());
        return client;
    }
}
