/*
 * Prepares intents for starting other activities. One method stores a capture output location,
 * turned into a content Uri on API 24 and up. The other two expand an implicit intent into
 * explicit copies, one per matching activity, and append them to a list the caller supplies. All
 * three get the application context from MobiAuditApplication, so it must be available before they
 * run.
 */
package com.cylara.mobiaudit.util.intent;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.cylara.mobiaudit.MobiAuditApplication;

import java.io.File;
import java.util.List;

/**
 * Helper methods for dealing with Intents.
 *
 */
public class IntentHelper {

    /**
     * The Uri must carry a file path. On API 24 and up it is rebuilt as a content Uri from the
     * FileProvider whose authority is the package name plus ".provider", because sharing file Uris
     * with other apps fails on those versions. Older versions store the Uri unchanged.
     */
    public static void putOutputUri(Intent intent, Uri outputUri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File outputFile = new File(outputUri.getPath());
            outputUri = FileProvider.getUriForFile(MobiAuditApplication.getAppContext(),
                    MobiAuditApplication.getAppContext().getPackageName() + ".provider", outputFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
    }

    /**
     * Adds an explicit copy of the specified intent, with its action, data, type and extras, for
     * every activity that can handle it.
     */
    public static void addResolvedIntents(List<Intent> targetList, Intent intent) {
        PackageManager packageManager = MobiAuditApplication.getAppContext().getPackageManager();
        // Flag 0 lists every matching activity; an empty result leaves targetList unchanged.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

        for (ResolveInfo info : resolveInfos) {
            Intent copy = new Intent();
            copy.setComponent(new ComponentName(info.activityInfo.packageName,
                    info.activityInfo.name));
            copy.setAction(intent.getAction());
            copy.setDataAndType(intent.getData(), intent.getType());
            Bundle extras = intent.getExtras();
            // Extras are copied only when present and non-empty.
            if (extras != null && extras.size() > 0) {
                copy.putExtras(extras);
            }

            targetList.add(copy);
        }
    }

    /**
     * @see #addResolvedIntents(List, Intent)
     */
    public static void addResolvedIntentsExcludingAudio(List<Intent> targetList, Intent intent) {
        PackageManager packageManager = MobiAuditApplication.getAppContext().getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);

        for (ResolveInfo info : resolveInfos) {
            // Works like addResolvedIntents, except that the activity with this exact class name
            // is skipped, whatever package it comes from.
            if ("com.cylara.mobiaudit.audio.AudioHandler".equals(info.activityInfo.name)) {
                continue;
            }

            Intent copy = new Intent();
            copy.setComponent(new ComponentName(info.activityInfo.packageName,
                    info.activityInfo.name));
            copy.setAction(intent.getAction());
            copy.setDataAndType(intent.getData(), intent.getType());
            Bundle extras = intent.getExtras();
            if (extras != null && extras.size() > 0) {
                copy.putExtras(extras);
            }

            targetList.add(copy);
        }
    }
}
