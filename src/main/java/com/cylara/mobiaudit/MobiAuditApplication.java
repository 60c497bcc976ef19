package com.cylara.mobiaudit;

import android.content.Context;

import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.model.ProfileManager;
import com.cylara.mobiaudit.model.ProfileStore;
import com.cylara.mobiaudit.sync.SyncManager;

/**
 * The manifest's Application: AuditApplication, plus the app-wide switches and the hand-off
 * between the sync thread and the version-conflict dialog.
 */
public class MobiAuditApplication extends AuditApplication {

    /** Session logging (SessionLog) is off unless switched on. */
    public static boolean sessionLogEnabled = false;

    /** The button or option that answered the last version conflict; read by the sync thread. */
    private static volatile int conflictChoice = -1;

    public static boolean isTourMode() {
        return false;
    }

    public static boolean isReadOnly() {
        return false;
    }

    public static boolean isWebViewDebug() {
        return isDebugMode();
    }

    /** The monitor on which the sync thread waits for the conflict answer. */
    public static Context getSyncLock() {
        return getAppContext();
    }

    public static void setDialogResult(int buttonId) {
        conflictChoice = buttonId;
    }

    public static void setConflictChoice(int choiceId) {
        conflictChoice = choiceId;
    }

    /** The answer given since the last call, or -1; reading it clears it. */
    public static int takeConflictChoice() {
        int choice = conflictChoice;
        conflictChoice = -1;
        return choice;
    }

    public static SyncManager getSyncManager() {
        return SyncManager.getInstance();
    }

    /** Loads the stored profiles and the inboxes of the active ones. */
    public void loadData() {
        ProfileManager.getInstance().load();
        for (Profile profile : ProfileManager.getInstance().getActiveProfiles()) {
            ProfileStore.getInstance().getInbox(profile.getId());
        }
    }

    /** Stores the inboxes of the active profiles as they now stand. */
    public void flush() {
        for (Profile profile : ProfileManager.getInstance().getActiveProfiles()) {
            ProfileStore.getInstance().save(profile.getId());
        }
    }
}
