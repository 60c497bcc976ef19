/*
 * Keeps each profile's Inbox in memory, keyed by profile id, and mirrors it to a per-profile file
 * as Gson JSON in UTF-8, wrapped by CipherStreamFactory when the app runs encrypted. Inboxes enter
 * the map through addProfile, loadProfile, setInbox or the lazy load in getInbox, and leave it
 * through unloadProfile. Each write stores one profile's whole inbox. Changes made directly on an
 * Inbox object reach the file only through a later save.
 */
package com.cylara.mobiaudit.model;

import android.os.Environment;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.util.CipherStreamFactory;
import com.google.gson.Gson;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * The per-profile data: each loaded profile's Inbox, kept in memory and stored in the profile's
 * "data.txt" file in the data folder (encrypted when the app encrypts its files).
 */
public class ProfileStore {

    private static ProfileStore instance;

    private final HashMap<String, Inbox> inboxes = new HashMap<>();

    public static synchronized ProfileStore getInstance() {
        if (instance == null) {
            instance = new ProfileStore();
        }
        return instance;
    }

    /** A new profile starts with an empty inbox. */
    public synchronized void addProfile(Profile profile) {
        // Replaces any inbox already held for that id and writes the empty one at once, so the
        // file exists from the start.
        inboxes.put(profile.getId(), new Inbox());
        save(profile.getId());
    }

    public synchronized void loadProfile(Profile profile) {
        // A missing or unreadable file gives an empty Inbox here instead of an error.
        inboxes.put(profile.getId(), read(profile.getId()));
    }

    public synchronized void unloadProfile(Profile profile) {
        if (profile != null) {
            // Drops only the in-memory copy and writes nothing, so in-place changes that were not
            // saved are lost.
            inboxes.remove(profile.getId());
        }
    }

    /** Stores the profile's inbox as it now stands, after a change such as a removed survey. */
    public synchronized void clearProfile(String profileId) {
        save(profileId);
    }

    public synchronized void setInbox(String profileId, Inbox inbox) {
        inboxes.put(profileId, inbox);
        save(profileId);
    }

    /** Loads the inbox of a profile that is not in memory yet. */
    public synchronized Inbox getInbox(String profileId) {
        Inbox inbox = inboxes.get(profileId);
        // An id that ProfileManager does not know gets null, not a fresh inbox, and nothing is
        // cached for it.
        if (inbox == null && ProfileManager.getInstance().getProfileById(profileId) != null) {
            inbox = read(profileId);
            inboxes.put(profileId, inbox);
        }
        return inbox;
    }

    /**
     * getById, getSettings and getSurveyList all return the same Inbox object as getInbox.
     */
    public Inbox getById(String profileId) {
        return getInbox(profileId);
    }

    public Inbox getSettings(String profileId) {
        return getInbox(profileId);
    }

    public Inbox getSurveyList(String profileId) {
        return getInbox(profileId);
    }

    public synchronized void save(String profileId) {
        Inbox inbox = inboxes.get(profileId);
        // Nothing is written for a profile whose inbox is not in memory.
        if (inbox == null) {
            return;
        }
        File file = dataFile(profileId);
        // The folder may not exist yet for a new profile.
        file.getParentFile().mkdirs();
        try {
            OutputStream os = new FileOutputStream(file);
            if (MobiAuditApplication.getInstance().isEncrypted()) {
                // The file stream is wrapped, so closing the wrapper below also closes the file.
                os = CipherStreamFactory.encryptingStream(os);
            }
            try {
                os.write(new Gson().toJson(inbox).getBytes("UTF-8"));
            } finally {
                os.close();
            }
        } catch (IOException e) {
            // A failed write is only logged, and the in-memory inbox stays as it is.
            e.printStackTrace();
        }
    }

    private Inbox read(String profileId) {
        File file = dataFile(profileId);
        if (!file.exists()) {
            return new Inbox();
        }
        try {
            InputStream is = new FileInputStream(file);
            if (MobiAuditApplication.getInstance().isEncrypted()) {
                is = CipherStreamFactory.decryptingStream(is);
            }
            try {
                Inbox inbox = new Gson().fromJson(IOUtils.toString(is, "UTF-8"), Inbox.class);
                return inbox != null ? inbox : new Inbox();
            } finally {
                is.close();
            }
        } catch (Exception e) {
            // Any failure, including a decryption or JSON error, gives an empty Inbox, and a later
            // save writes that empty inbox over the file.
            e.printStackTrace();
            return new Inbox();
        }
    }

    private static File dataFile(String profileId) {
        return new File(Environment.getExternalStorageDirectory(),
                MobiAuditApplication.getDataDirPath() + profileId + "data.txt");
    }
}
