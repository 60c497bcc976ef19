package com.cylara.mobiaudit.sync;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.AuditApplication;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.dao.Resource;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.quotas.QuotaStore;
import com.cylara.mobiaudit.quotas.QuotasImporter;
import com.cylara.mobiaudit.storage.DatasetColumn;
import com.cylara.mobiaudit.storage.RawDatasetDatabase;
import com.cylara.mobiaudit.storage.RelationalDatabase;
import com.cylara.mobiaudit.util.FileUtil;
import com.cylara.mobiaudit.util.HttpFileClient;
import com.google.gson.Gson;
import com.google.gson.internal.bind.util.ISO8601Utils;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.text.ParsePosition;
import java.util.List;

/**
 * The sync of every active profile: it uploads the profile's completed surveys, fetches the
 * profile's inbox from its server into ProfileStore and downloads the inbox's resources. A survey
 * with local work whose server copy is newer is a version conflict: the user's choice (keep local,
 * keep server, skip) is awaited on MobiAuditApplication.getSyncLock(). Local surveys the server no
 * longer lists go to SurveySorter. A profile that fails is recorded in the errors map, under the
 * profile's text, and the others go on.
 */
public class ResourceSyncTask extends AsyncTask<Void, ProgressState, Void> {

    public interface DownloadListener {
        void onDownloaded();
    }

    /**
     * When true, the sync runs in debug mode.
     */
    private final boolean debug;
    /**
     * Server ids of surveys already submitted from the inbox row, shared with the caller. An id is
     * removed once its survey has been handled here.
     */
    private final HashSet<String> syncedServerIds;
    /**
     * Shared with the caller and written only inside synchronized (errors), in addError.
     */
    private final HashMap<String, ArrayList<SyncError>> errors;
    private ProgressListener progressListener;
    private FinishListener finishListener;
    /**
     * Local surveys the server no longer lists, from every profile. They are handed to
     * SurveySorter once, in onPostExecute.
     */
    private final ArrayList<Survey> gone = new ArrayList<>();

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
            // Each profile is synced on its own, so one failure is recorded and the loop goes on
            // to the next profile.
            try {
                syncProfile(profile);
            } catch (Exception e) {
                addError(profile, e);
            }
        }
        return null;
    }

    private void syncProfile(Profile profile) throws Exception {
        Inbox stored = ProfileStore.getInstance().getInbox(profile.getId());
        // The fetch comes before any upload, so conflicts are judged against the server's current
        // copy.
        Inbox inbox = fetchInbox(profile);
        HashSet<String> uploaded = new HashSet<>();
        HashSet<String> discarded = new HashSet<>();
        // A fresh inbox is fetched only after something was uploaded, so the stored inbox shows
        // the server's state after the upload.
        if (stored != null && uploadSurveys(stored, inbox, uploaded, discarded)) {
            inbox = fetchInbox(profile);
        }
        if (stored != null) {
            // The resource databases keep the password that the profile's first inbox made.
            inbox.setDbPassResources(stored.getDbPassResources());
            // This is the refetched list when anything was uploaded.
            HashMap<String, Survey> listed = inbox.getSurveysById();
            for (Survey local : stored.getSurveys()) {
                Survey server = listed.get(local.getId());
                // The profile is set on the survey before it goes to SurveySorter after the sync.
                if (server == null) {
                    local.setProfile(profile);
                    gone.add(local);
                } else if (local.getSaved() && !uploaded.contains(local.getId()) && !discarded.contains(local.getId())) {
                    // Local work not sent yet stays as it is on the device.
                    inbox.surveys.set(inbox.surveys.indexOf(server), local);
                }
            }
        }
        // Nothing is stored for a profile whose fetch or upload threw, so its previous inbox
        // stays.
        ProfileStore.getInstance().setInbox(profile.getId(), inbox);
        downloadResources(profile, inbox.getResources());
        // This runs after the downloads because it reads the downloaded files. Its failures are
        // only logged and never fail the profile.
        fillDatasets(profile, inbox);
        if (inbox.isQuotasSupport()) {
            syncQuotas(profile);
        }
    }

    /** Imports the quotas changed since the last import into the profile's QuotaStore. */
    private void syncQuotas(Profile profile) throws Exception {
        QuotaStore store = QuotaStore.forProfile(profile.getId());
        String quotas = SurveyTransfer.fetchQuotas(profile, store.getLastSynced());
        // A null answer means the server could not be reached. reasonKey turns this message into
        // the shown reason.
        if (quotas == null) {
            throw new Exception("ERROR_NO_CONNECTION", HttpFileClient.lastException);
        }
        new QuotasImporter(profile, store).importQuotasJson(quotas);
    }

    private Inbox fetchInbox(Profile profile) throws Exception {
        String result = SurveyTransfer.fetchInbox(profile);
        if (result == null) {
            throw new Exception("ERROR_NO_CONNECTION", HttpFileClient.lastException);
        }
        // The failure marker is checked before parsing. The message strings must match reasonKey
        // exactly, spelling included.
        if (result.contains("authenticationFailure")) {
            throw new Exception(result.contains("AccountBlocked")
                    ? "ERROR_AUTHENTIVATION_FAILURE_BLOCKED" : "ERROR_AUTHENTIVATION_FAILURE");
        }
        return new Gson().fromJson(result, Inbox.class);
    }

    /**
     * Settles each survey with local work against the server's inbox: a conflict is asked, then
     * completed surveys (and those kept local) are uploaded. True when anything was uploaded.
     */
    private boolean uploadSurveys(Inbox stored, Inbox inbox, HashSet<String> uploaded, HashSet<String> discarded) throws Exception {
        HashMap<String, Survey> listed = inbox.getSurveysById();
        // The loop walks a copy, so changes to the stored list during uploads do not affect it.
        for (Survey local : new ArrayList<>(stored.getSurveys())) {
            if (!local.getSaved()) {
                continue;
            }
            Survey server = listed.get(local.getId());
            // -1 means no conflict. A conflict needs a server copy whose lastSaved is later than
            // the local one.
            int choice = server != null && isNewer(server.lastSaved, local.lastSaved) ? askConflict(local, server) : -1;
            // When the server copy wins, the local files are deleted. The id in discarded keeps
            // syncProfile from putting the local survey back.
            if (choice == R.id.buttonServer) {
                local.deleteSurveyFiles();
                discarded.add(local.getId());
                continue;
            }
            // Incomplete surveys stay local and unsent unless the user chose to keep the local
            // copy, which sends it as it is.
            if (choice == R.id.buttonSkip || !("complete".equals(local.getStat()) || choice == R.id.buttonLocal)) {
                continue;
            }
            publishProgress(new ProgressState().setLine1(translate("R.string.sync_uploading_survey"))
                    .setLine2(local.getEscapedName()));
            // A survey just submitted from the inbox row is marked synced and not sent again.
            if (!syncedServerIds.remove(local.getServerID()) && !SurveyTransfer.syncSurvey(local)) {
                // This aborts the whole profile. The remaining surveys are not sent and the inbox
                // is not stored.
                throw new SyncException("Upload of survey " + local.getId() + " failed");
            }
            syncedServerIds.remove(local.getServerID());
            uploaded.add(local.getId());
        }
        return !uploaded.isEmpty();
    }

    /** True when the first ISO 8601 time is later than the second (or only the first is known). */
    static boolean isNewer(String first, String second) {
        try {
            return first != null && (second == null || ISO8601Utils.parse(first, new ParsePosition(0))
                    .after(ISO8601Utils.parse(second, new ParsePosition(0))));
        } catch (java.text.ParseException e) {
            return false;
        }
    }

    /**
     * Hands the conflict to the UI (SyncManager shows VersionConflictDialog, or answers Skip) and
     * waits on the sync lock for the chosen option's id.
     */
    private int askConflict(Survey local, Survey server) throws InterruptedException {
        Object lock = MobiAuditApplication.getSyncLock();
        // The lock is held from publishing until wait(), so a choice set and notified under the
        // same lock cannot be missed.
        synchronized (lock) {
            // This clears any choice left over from an earlier conflict.
            MobiAuditApplication.takeConflictChoice();
            publishProgress(new ProgressState().setConflictSurvey(local).setSurvey(server));
            int choice;
            // The loop guards against spurious wakeups and notifies sent before a choice exists.
            // An interrupt fails the profile.
            while ((choice = MobiAuditApplication.takeConflictChoice()) == -1) {
                lock.wait();
            }
            return choice;
        }
    }

    private void downloadResources(Profile profile, final ArrayList<Resource> resources) throws Exception {
        // With no resources, ProfileStore is not saved here.
        if (resources.isEmpty()) {
            return;
        }
        final long total = resources.size();
        // The count is kept in an array so the anonymous listener can change it.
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
            // The first failed task's error fails the profile. ProfileStore is saved only when
            // every download succeeded.
            if (!task.isSuccess()) {
                throw task.getError();
            }
        }
        ProfileStore.getInstance().save(profile.getId());
    }

    /**
     * Fills the profile's dataset tables from its downloaded JSON resources, anew after each
     * download. A resource with columns is a raw dataset: one table named by its GUID, the file a
     * JSON array of rows in column order. One without columns holds relational tables: {"table": {"columns": [names], "rows": [[values]]}}.
     */
    private void fillDatasets(Profile profile, Inbox inbox) {
        String profileId = profile.getId();
        Context context = MobiAuditApplication.getAppContext();
        // Both databases are closed in finally, even when a resource fails.
        SQLiteDatabase raw = new RawDatasetDatabase(context, profileId).openWritableDatabase();
        SQLiteDatabase relational = new RelationalDatabase(context, profileId).openWritableDatabase();
        try {
            // An exception stops the remaining resources. Tables filled before it stay.
            for (Resource resource : inbox.getResources()) {
                String text = !"json".equalsIgnoreCase(resource.getExtension()) || resource.getFilename() == null
                        ? null : FileUtil.readFile(AuditApplication.getDataDirPath() + resource.getFilename());
                if (text == null) {
                    continue;
                }
                ArrayList<DatasetColumn> columns = resource.getColumns();
                if (!columns.isEmpty()) {
                    // The table is dropped and recreated, so each sync replaces the previous rows.
                    if (RawDatasetDatabase.tableExists(raw, resource.getGuid())) {
                        RawDatasetDatabase.dropTable(raw, resource.getGuid());
                    }
                    RawDatasetDatabase.createTable(raw, resource.getGuid(), columns);
                    JSONArray rows = new JSONArray(text);
                    for (int i = 0; i < rows.length(); i++) {
                        // Each array element is one row, itself an array in column order.
                        RawDatasetDatabase.insertRows(raw, resource.getGuid(), columns, rows.getJSONArray(i));
                    }
                    continue;
                }
                JSONObject tables = new JSONObject(text);
                for (Iterator<String> names = tables.keys(); names.hasNext(); ) {
                    String name = names.next();
                    JSONArray tableColumns = tables.getJSONObject(name).getJSONArray("columns");
                    JSONArray rows = tables.getJSONObject(name).getJSONArray("rows");
                    ArrayList<String> columnNames = new ArrayList<>();
                    for (int i = 0; i < tableColumns.length(); i++) {
                        columnNames.add(tableColumns.getString(i));
                    }
                    if (RelationalDatabase.tableExists(relational, name)) {
                        RelationalDatabase.dropTable(relational, name);
                    }
                    RelationalDatabase.createTable(relational, name, columnNames);
                    for (int i = 0; i < rows.length(); i++) {
                        RelationalDatabase.insertRows(relational, name, rows.getJSONArray(i));
                    }
                }
            }
        } catch (Exception e) {
            Log.e("ResourceSyncTask", "Cannot fill the datasets of profile " + profileId, e);
        } finally {
            raw.close();
            relational.close();
        }
    }

    private void addError(Profile profile, Exception e) {
        String key = profile.getProfileStringSyncError();
        // The errors map is shared with the caller.
        synchronized (errors) {
            ArrayList<SyncError> list = errors.get(key);
            if (list == null) {
                list = new ArrayList<>();
                errors.put(key, list);
            }
            // The message is the profile's error text followed by the translated reason.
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
        // Any other message, null included, shows the generic failure.
        return "R.string.sync_sync_faild";
    }

    @Override
    protected void onProgressUpdate(ProgressState... states) {
        // This runs on the UI thread. Progress is dropped while no listener is set.
        if (progressListener != null) {
            for (ProgressState state : states) {
                progressListener.onProgress(state);
            }
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (!gone.isEmpty()) {
            // The callback ignores the sorted lists.
            new SurveySorter().start(gone, new SurveySorter.Callback() {
                @Override
                public void onSurveysSorted(ArrayList<Survey> removed, ArrayList<Survey> skipped) {
                }
            });
        }
        // This is called right after SurveySorter.start returns.
        if (finishListener != null) {
            finishListener.onFinished();
        }
    }
}
