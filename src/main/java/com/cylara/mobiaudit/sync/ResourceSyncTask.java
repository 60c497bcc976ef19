package com.cylara.mobiaudit.sync;

import android.os.AsyncTask;

import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.util.HttpFileClient;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The sync of every active profile: it fetches the profile's inbox from its server into
 * ProfileStore and downloads the inbox's resources. A profile that fails is recorded in the
 * errors map, under the profile's text, and the others go on.
 */
public class ResourceSyncTask extends AsyncTask<Void, ProgressState, Void> {

    public interface DownloadListener {
        void onDownloaded();
    }

    private final boolean debug;
    private final HashSet<String> syncedServerIds;
    private final HashMap<String, ArrayList<SyncError>> errors;
    private ProgressListener progressListener;
    private FinishListener finishListener;

    public ResourceSyncTask(boolean debug, HashSet<String> syncedServerIds, HashMap<String, ArrayList<SyncError>> errors) {
        this.debug = debug;
        this.syncedServerIds = syncedServerIds;
        this.errors = errors;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setFinishListener(FinishListener finishListener) {
        this.finishListener = finishListener;
    }

    private String translate(String key) {
        return LocalizationManager.getInstance().translate(key);
    }

    @Override
    protected Void doInBackground(Void... params) {
        for (Profile profile : ProfileManager.getInstance().getActiveProfiles()) {
            if (profile.isMAJ()) {
                // The job board account has no survey server of its own; its MSPs are profiles.
                continue;
            }
            publishProgress(new ProgressState(profile.getProfileStringSync())
                    .setLine1(translate("R.string.sync_fetching_inbox")).setLine2(""));
            try {
                syncProfile(profile);
            } catch (Exception e) {
                addError(profile, e);
            }
        }
        return null;
    }

    private void syncProfile(Profile profile) throws Exception {
        String result = SurveyTransfer.fetchInbox(profile);
        if (result == null) {
            throw new Exception("ERROR_NO_CONNECTION", HttpFileClient.lastException);
        }
        if (result.contains("authenticationFailure")) {
            throw new Exception(result.contains("AccountBlocked")
                    ? "ERROR_AUTHENTIVATION_FAILURE_BLOCKED" : "ERROR_AUTHENTIVATION_FAILURE");
        }
        Inbox inbox = new Gson().fromJson(result, Inbox.class);
        // The resource databases keep the password that the profile's first inbox made.
        Inbox stored = ProfileStore.getInstance().getInbox(profile.getId());
        if (stored != null) {
            inbox.setDbPassResources(stored.getDbPassResources());
        }
        ProfileStore.getInstance().setInbox(profile.getId(), inbox);
        downloadResources(profile, inbox.getResources());
    }

    private void downloadResources(Profile profile, final ArrayList<Resource> resources) throws Exception {
        if (resources.isEmpty()) {
            return;
        }
        final long total = resources.size();
        final long[] done = {0};
        ResourceDownloader downloader = new ResourceDownloader();
        downloader.setListener(new DownloadListener() {
            @Override
            public void onDownloaded() {
                done[0]++;
                publishProgress(new ProgressState().setLine1(translate("R.string.sync_downloading_resources"))
                        .setCurrentProgress(done[0]).setTotalProgress(total));
            }
        });
        List<ResourceDownloader.DownloadTask> tasks = downloader.download(profile, resources);
        for (ResourceDownloader.DownloadTask task : tasks) {
            if (!task.isSuccess()) {
                throw task.getError();
            }
        }
        ProfileStore.getInstance().save(profile.getId());
    }

    private void addError(Profile profile, Exception e) {
        String key = profile.getProfileStringSyncError();
        synchronized (errors) {
            ArrayList<SyncError> list = errors.get(key);
            if (list == null) {
                list = new ArrayList<>();
                errors.put(key, list);
            }
            list.add(new SyncError(key + translate(reasonKey(e.getMessage())), e));
        }
    }

    private static String reasonKey(String message) {
        if ("ERROR_AUTHENTIVATION_FAILURE".equals(message)) {
            return "R.string.sync_wrong_password";
        } else if ("ERROR_AUTHENTIVATION_FAILURE_BLOCKED".equals(message)) {
            return "ma_message_account_blocked";
        } else if ("ERROR_NO_CONNECTION".equals(message)) {
            return "R.string.sync_unable_to_connect_to_server";
        }
        return "R.string.sync_sync_faild";
    }

    @Override
    protected void onProgressUpdate(ProgressState... states) {
        if (progressListener != null) {
            for (ProgressState state : states) {
                progressListener.onProgress(state);
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (finishListener != null) {
            finishListener.onFinished();
        }
    }
}
