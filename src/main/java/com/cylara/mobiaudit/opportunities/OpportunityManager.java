/*
 * Downloads the open opportunities near a position for each active profile and keeps the rows per
 * profile id, both in memory and as JSON in the app's private file. downloadOpportunities runs at
 * most one background thread at a time and replaces a profile's rows only when its download
 * succeeds. It reports progress to the single Listener on the main thread. The cache map is loaded
 * from the file on first use and is touched only while the instance lock is held.
 */
package com.cylara.mobiaudit.opportunities;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.LocalizationManager;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.opportunities.dao.DataSetJSON;
import com.cylara.mobiaudit.opportunities.dao.MailboxRow;
import com.cylara.mobiaudit.sync.SurveyTransfer;
import com.cylara.mobiaudit.util.HttpFileClient;
import com.cylara.msp.MspResponse;

import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The open opportunities near the user, per active profile: downloaded from
 * {@code <profile url>/mobiaudit/GetOpportunities.asp}, kept in memory and in the app's private
 * file "opportunities" (profile id to rows), so the geofencing works after a restart.
 */
public final class OpportunityManager {

    private static final String TAG = "OpportunityManager";
    private static final String CACHE_FILE = "opportunities";

    /**
     * Every callback arrives on the main thread. onTextFlagChanged gets the loading text with true
     * at the start and null with false at the end, onTextChanged gets the count of cached rows,
     * and onProfileUpdate gets each processed profile.
     */
    public interface Listener {
        void onTextChanged(String text);

        void onTextFlagChanged(String text, Boolean flag);

        void onProfileUpdate(Profile profile);
    }

    private static OpportunityManager instance;

    public static synchronized OpportunityManager getInstance() {
        if (instance == null) {
            instance = new OpportunityManager();
        }
        return instance;
    }

    private final Gson gson = new Gson();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Profile id to its rows as the server sent them; loaded from the file on first use. */
    private LinkedHashMap<String, ArrayList<MailboxRow>> cache;
    /**
     * Volatile for isDownloading readers; set under the lock so at most one download thread runs.
     */
    private volatile boolean downloading = false;
    /**
     * Each posted Runnable reads this once into a local, so a listener set to null in the meantime
     * is skipped instead of dereferenced.
     */
    private volatile Listener listener;

    private OpportunityManager() {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Asks GetMSPs.asp for the profile's identity alias (blocking; call off the main thread).
     * Returns null if the server cannot be reached or sends no alias.
     */
    public String fetchIdentityAlias(Profile profile) {
        HttpFileClient client = SurveyTransfer.newClient(profile, "GetMSPs", null);
        String answer = client.execute();
        MspResponse response;
        try {
            // A malformed answer surfaces as a RuntimeException from parse and ends in null.
            response = MspResponse.parse(answer);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected GetMSPs answer: " + answer, e);
            return null;
        }
        String alias = response == null ? null : response.getIdentityAlias();
        // Only a non-empty alias replaces the profile's cached one; a null or empty alias leaves
        // it as it was.
        if (alias != null && !alias.isEmpty()) {
            profile.setCachedIdentityAlias(alias);
            return alias;
        }
        return null;
    }

    /** All cached rows of the active profiles, each with its profile set. */
    public synchronized ArrayList<MailboxRow> getCachedOpportunities() {
        ArrayList<MailboxRow> rows = new ArrayList<>();
        for (Map.Entry<String, ArrayList<MailboxRow>> entry : cache().entrySet()) {
            Profile profile = ProfileManager.getInstance().getProfileById(entry.getKey());
            // Unknown profiles and those whose active flag is false or null are skipped, but their
            // rows stay in the cache.
            if (profile == null || !Boolean.TRUE.equals(profile.getActive())) {
                continue;
            }
            for (MailboxRow row : entry.getValue()) {
                // Rows get the current Profile object each time, including rows read back from the
                // file. Rows without a position are left out of the result but stay in the cache,
                // and the returned rows are the cached objects themselves.
                row.setProfile(profile);
                if (row.getLatLng() != null) {
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** Downloads the opportunities around the position for every active profile, in the background. */
    public void downloadOpportunities(final LatLng position) {
        // Check and set happen under one lock, so a second call during a download returns at once,
        // with no notice.
        synchronized (this) {
            if (downloading) {
                return;
            }
            downloading = true;
        }
        notifyFlag(translate("R.string.message_loading"), true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Active profiles are read once when the thread starts; a profile activated later
                // waits for the next download.
                List<Profile> profiles = ProfileManager.getInstance().getActiveProfiles();
                try {
                    for (int i = 0; i < profiles.size(); i++) {
                        Profile profile = profiles.get(i);
                        ArrayList<MailboxRow> rows = download(profile, position);
                        // null means this profile's download failed, so its earlier rows stay; an
                        // empty list does replace them.
                        if (rows != null) {
                            synchronized (OpportunityManager.this) {
                                for (MailboxRow row : rows) {
                                    row.setProfile(profile);
                                }
                                // The whole map is rewritten after each profile, so profiles
                                // already done survive if a later one fails. onProfileUpdate
                                // follows for every profile, successful or not.
                                cache().put(profile.getId(), rows);
                                save();
                            }
                        }
                        if (i == profiles.size() - 1) {
                            // The listener rechecks only when no download is running any more.
                            downloading = false;
                        }
                        notifyProfile(profile);
                    }
                } finally {
                    // Clears the flag even if a step throws. The two notices below are then
                    // skipped, because the exception ends the thread.
                    downloading = false;
                }
                notifyFlag(null, false);
                // The count covers the rows with a position of all active profiles, not only the
                // ones just downloaded.
                notifyText(String.valueOf(getCachedOpportunities().size()));
            }
        }, "OpportunityDownload").start();
    }

    /** Drops the cached rows of a profile. */
    public synchronized void removeProfileOpportunities(String profileId) {
        // The file is rewritten only when the profile had cached rows.
        if (cache().remove(profileId) != null) {
            save();
        }
    }

    /** Drops everything kept for a profile: its cached rows and its identity alias. */
    public synchronized void removeProfileData(String profileId) {
        // This is a nested call to another synchronized method of the same instance, and Java's
        // reentrant lock lets it through.
        removeProfileOpportunities(profileId);
        Profile profile = ProfileManager.getInstance().getProfileById(profileId);
        if (profile != null) {
            profile.setCachedIdentityAlias(null);
        }
    }

    // ---------------------------------------------------------------- internals

    /** The rows for the profile, or null if the server could not be reached or sent no dataset. */
    private ArrayList<MailboxRow> download(Profile profile, LatLng position) {
        // The ordered map keeps lat before lon in the request. Example: a position at 48.1, 11.5
        // sends lat "48.1" and lon "11.5".
        Map<String, String> params = new LinkedHashMap<>();
        params.put("lat", String.valueOf(position.latitude));
        params.put("lon", String.valueOf(position.longitude));
        String answer = SurveyTransfer.newClient(profile, "GetOpportunities", params).execute();
        if (answer == null) {
            return null;
        }
        try {
            DataSetJSON json = gson.fromJson(answer, DataSetJSON.class);
            if (json == null || json.dataset == null) {
                Log.w(TAG, "No dataset for " + profile.getId() + ": " + answer);
                return null;
            }
            // A dataset without data counts as an empty result and clears the profile's rows,
            // while a missing dataset counts as a failure and keeps them.
            return json.dataset.data != null ? json.dataset.data : new ArrayList<MailboxRow>();
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected GetOpportunities answer: " + answer, e);
            return null;
        }
    }

    /**
     * Every caller holds the instance lock, so the lazy load runs once.
     */
    private LinkedHashMap<String, ArrayList<MailboxRow>> cache() {
        if (cache == null) {
            cache = load();
        }
        return cache;
    }

    private LinkedHashMap<String, ArrayList<MailboxRow>> load() {
        Context context = MobiAuditApplication.getAppContext();
        // A missing file, as on first use, gives an empty map with no log entry;
        // try-with-resources closes the reader and the file stream.
        try (Reader reader = new InputStreamReader(context.openFileInput(CACHE_FILE), StandardCharsets.UTF_8)) {
            LinkedHashMap<String, ArrayList<MailboxRow>> stored = gson.fromJson(reader,
                    new TypeToken<LinkedHashMap<String, ArrayList<MailboxRow>>>() { }.getType());
            if (stored != null) {
                // Drops entries stored as null, e.g. {"p1":null}, so loops over the values never
                // meet a null list.
                Iterator<ArrayList<MailboxRow>> it = stored.values().iterator();
                while (it.hasNext()) {
                    if (it.next() == null) {
                        it.remove();
                    }
                }
                return stored;
            }
        } catch (FileNotFoundException e) {
            // nothing cached yet
        } catch (Exception e) {
            Log.w(TAG, "Unreadable opportunity cache, starting empty", e);
        }
        return new LinkedHashMap<>();
    }

    private void save() {
        Context context = MobiAuditApplication.getAppContext();
        // MODE_PRIVATE replaces the file with the whole map. A failed write is only logged, and
        // the in-memory map is kept.
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(CACHE_FILE, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            gson.toJson(cache(), writer);
        } catch (Exception e) {
            Log.w(TAG, "Could not store the opportunity cache", e);
        }
    }

    /**
     * Falls back to the raw key, e.g. "R.string.message_loading", if the lookup throws.
     */
    private static String translate(String key) {
        try {
            return LocalizationManager.getInstance().getTranslation(key);
        } catch (RuntimeException e) {
            return key;
        }
    }

    // Listener calls go to the main thread, where the service's location updates arrive too.

    private void notifyText(final String text) {
        // Posted instead of called directly, so listener code always runs on the main thread in
        // the order the notices were posted.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) {
                    l.onTextChanged(text);
                }
            }
        });
    }

    private void notifyFlag(final String text, final boolean flag) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) {
                    l.onTextFlagChanged(text, flag);
                }
            }
        });
    }

    private void notifyProfile(final Profile profile) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Listener l = listener;
                if (l != null) {
                    l.onProfileUpdate(profile);
                }
            }
        });
    }
}
