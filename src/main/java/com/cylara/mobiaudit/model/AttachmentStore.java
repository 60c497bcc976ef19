package com.cylara.mobiaudit.model;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.AttachmentImage;
import com.cylara.mobiaudit.util.FileUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * The attachment records of each survey, keyed by attachment id. They are kept as JSON in
 * "attachments.txt" in the survey's folder, next to the attachment files themselves
 * (<data dir>/<profileId>/<surveyId>/), so deleting the survey's folder deletes them too.
 */
public final class AttachmentStore {

    private static final String TAG = AttachmentStore.class.getName();

    private static final String FILE_NAME = "attachments.txt";

    private static AttachmentStore instance;

    private final Gson gson = new Gson();

    private final Type mapType = new TypeToken<HashMap<String, AttachmentImage>>() {
    }.getType();

    private AttachmentStore() {
    }

    public static synchronized AttachmentStore getInstance() {
        if (instance == null) {
            instance = new AttachmentStore();
        }
        return instance;
    }

    /**
     * The largest power of two that, used as BitmapFactory.Options.inSampleSize, still decodes the
     * image (whose bounds are in options) at no less than reqWidth x reqHeight.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A zero or negative request means no target size, so the image is decoded at full size.
        if (reqWidth <= 0 || reqHeight <= 0) {
            return inSampleSize;
        }

        // Images already within the request keep a sample size of 1; the loop only ever doubles.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Example: a 4000x3000 image with a 500x500 request goes 1, 2, 4 and stops at 4, since
            // 1500/4 is below 500; it decodes at 1000x750, still no smaller than requested.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private static String filePath(String profileId, String surveyId) {
        return MobiAuditApplication.getDataDirPath() + profileId + "/" + surveyId + "/" + FILE_NAME;
    }

    /**
     * Returns a new map the caller may change and pass to saveAttachments; empty when the survey
     * has no attachments yet or the stored file cannot be read.
     */
    public synchronized HashMap<String, AttachmentImage> getAttachments(String profileId, String surveyId) {
        String json = FileUtil.readFile(filePath(profileId, surveyId));
        // A missing or empty file is read as a survey with no attachments.
        if (json == null || json.length() == 0) {
            return new HashMap<String, AttachmentImage>();
        }
        try {
            HashMap<String, AttachmentImage> map = gson.fromJson(json, mapType);
            // Gson yields null for JSON that holds no value, so the null check keeps the empty-map
            // promise.
            return map != null ? map : new HashMap<String, AttachmentImage>();
        } catch (JsonParseException e) {
            Log.e(TAG, "Unreadable attachment list of survey " + surveyId, e);
            return new HashMap<String, AttachmentImage>();
        }
    }

    /**
     * Replaces the stored records of the survey with the given map.
     */
    public synchronized void saveAttachments(String profileId, String surveyId, HashMap<String, AttachmentImage> attachments) {
        // A null map is written as an empty JSON object, which clears the stored list.
        String json = gson.toJson(attachments != null ? attachments : new HashMap<String, AttachmentImage>(), mapType);
        // The third argument false makes the write replace the file rather than add to it.
        if (!FileUtil.writeToFile(filePath(profileId, surveyId), json, false)) {
            Log.e(TAG, "Cannot save the attachment list of survey " + surveyId);
        }
    }
}
