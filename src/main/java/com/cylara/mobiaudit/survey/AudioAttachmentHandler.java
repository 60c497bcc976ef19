package com.cylara.mobiaudit.survey;

import android.net.Uri;
import android.os.Environment;

import com.cylara.mobiaudit.AuditApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names the files of audio attachments.
 */
public class AudioAttachmentHandler {

    /** Media type of an audio recording (AudioHandler records MPEG-4/AAC). */
    public static final int MEDIA_TYPE_AUDIO = 9;

    /**
     * Only static helpers; there are no instances.
     */
    private AudioAttachmentHandler() {
    }

    /**
     * Returns a file Uri for a new audio file in the open survey's folder
     * ({@code <external storage>/<data dir><profileId>/<surveyId>/}), or in the data folder when no
     * survey is open. The folder is created; the file is not. The media type (9 for an audio
     * recording) only chooses the prefix and extension; every type gives an .mp4 file.
     */
    public static Uri createOutputUri(int mediaType) {
        String dir = AuditApplication.getDataDirPath();
        SurveyActivity activity = SurveyActivity.instance;
        // A survey screen needs both ids for the survey folder; without them the file goes
        // straight into the data folder.
        if (activity != null && activity.profileId != null && activity.surveyId != null) {
            dir += activity.profileId + "/" + activity.surveyId + "/";
        }
        File folder = new File(Environment.getExternalStorageDirectory(), dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        String prefix = mediaType == MEDIA_TYPE_AUDIO ? "AUD" : "MEDIA";
        // The name has second resolution, e.g. AUD + yyyyMMdd_HHmmss + .mp4, so two files of one
        // type made within the same second get the same name. Locale.US keeps the digits ASCII
        // whatever the device locale.
        String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        return Uri.fromFile(new File(folder, name));
    }
}
