/*
 * Checks how the shared ProfileManager orders profiles, switches their active flag, and replaces,
 * removes and migrates them, and what it writes to the app's "profiles" file. Each test adds
 * profiles with random ids through add. removeProfiles empties the manager after every test,
 * because the instance comes from getInstance and is not made per test. Persistence is checked by
 * reading the raw file and then forcing a reload through the loaded flag and load. This runs under
 * the default encrypted application and under UnencryptedApplication.
 */
package com.cylara.mobiaudit.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.ProfilesTest;
import com.cylara.mobiaudit.TestMobiAuditApplication;
import com.cylara.mobiaudit.dao.Inbox;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.util.FileUtil;
import com.google.gson.Gson;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/** The profile list's order, its active flags, and the stored "profiles" file. */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    /** An install whose stored setting says its files are not encrypted. */
    public static class UnencryptedApplication extends TestMobiAuditApplication {
        @Override
        public void onCreate() {
            // The flag is stored with commit before super.onCreate runs, so it is already in place
            // when the base application starts; profilesPersistUnencrypted then expects
            // isEncrypted to be false.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("PREF_ENCRYPTED", false).commit();
            super.onCreate();
        }
    }

    private final ProfileManager manager = ProfileManager.getInstance();

    @After
    public void removeProfiles() {
        // This loops over a copy because removeProfile shrinks the manager's own list, which the
        // later Collections.swap shows is handed out live.
        for (Profile profile : new ArrayList<>(manager.getProfiles())) {
            manager.removeProfile(profile.getId());
        }
    }

    /**
     * A random id per call keeps profiles of the same test apart; every profile shares the
     * password and server address.
     */
    private Profile add(String username) {
        Profile profile = new Profile(username, "pw", "https://customer.example");
        profile.setId(UUID.randomUUID().toString());
        manager.addProfile(profile);
        return profile;
    }

    /**
     * An inactive profile is marked, so a inactive followed by b active gives "a(off) b ", with a
     * trailing space after every entry.
     */
    private static String names(List<Profile> profiles) {
        String names = "";
        for (Profile profile : profiles) {
            names += profile.getUsername() + (profile.getActive() ? "" : "(off)") + " ";
        }
        return names;
    }

    @Test
    public void listOrderAndActiveFlags() throws Exception {
        Profile a = add("a");
        Profile b = add("b");
        add("c");
        // An edit keeps the row's place and the stored profile's active flag.
        Profile edited = new Profile("b2", "pw", "https://customer.example", b.getActive());
        edited.setId(b.getId());
        manager.replaceProfile(b.getId(), edited);
        assertEquals("a b2 c ", names(manager.getProfiles()));

        // A registration id is set first so that the following assertion can show that switching a
        // profile off clears it.
        a.setGCMRegistrationId("reg");
        manager.toggleActive(a.getId());
        assertEquals("a(off) b2 c ", names(manager.getProfiles()));
        assertEquals("b2 c ", names(manager.getActiveProfiles()));
        assertNull(a.getGCMRegistrationId());
        assertFalse(ProfilesTest.storedProfiles().get(a.getId()).getActive());

        // Switched back on, the profile's stored inbox is read again.
        Inbox inbox = new Inbox();
        ProfileStore.getInstance().setInbox(a.getId(), inbox);
        manager.toggleActive(a.getId());
        assertTrue(ProfilesTest.storedProfiles().get(a.getId()).getActive());
        assertFalse(inbox == ProfileStore.getInstance().getInbox(a.getId()));

        manager.removeProfile(edited.getId());
        assertEquals("a c ", names(manager.getProfiles()));
        // After b2 is removed, only a and c are left in the stored map.
        assertEquals(2, ProfilesTest.storedProfiles().size());
        // The default application encrypts, so the read-back below expects no plain "username" in
        // the file.
        assertTrue(MobiAuditApplication.getInstance().isEncrypted());
        assertReadBackAfterRestart();
    }

    /** What was saved is what a restarted app loads; encrypted files hold no plain text. */
    private void assertReadBackAfterRestart() throws Exception {
        // ISO-8859-1 maps every byte to one character, so encrypted bytes are read without
        // decoding errors.
        String raw = IOUtils.toString(MobiAuditApplication.getAppContext().openFileInput("profiles"), "ISO-8859-1");
        // Encrypted means the key text must be absent; for example, isEncrypted true gives
        // expected false.
        assertEquals(!MobiAuditApplication.getInstance().isEncrypted(), raw.contains("\"username\""));
        // The reloaded list follows the stored map's order, so only its members are compared.
        Set<String> before = new TreeSet<>(Arrays.asList(names(manager.getProfiles()).split(" ")));
        // Clearing loaded stands for a restart, so that load builds the list again from what was
        // stored.
        manager.loaded = false;
        manager.load();
        assertEquals(before, new TreeSet<>(Arrays.asList(names(manager.getProfiles()).split(" "))));
    }

    @Test
    public void profilesOfTheOlderFileAreTakenOverAndTheTourEnds() throws Exception {
        // This writes the older multi-profile file, a map keyed "old" holding one serialized
        // Profile, which load is expected to take over and report through isMigrated.
        FileUtil.writeToFile(ProfileManager.APP_DATA_DIR + "multipleProfiles.txt",
                "{\"old\":" + new Gson().toJson(new Profile("olga", "pw", "https://customer.example")) + "}", false);
        manager.loaded = false;
        manager.load();
        assertTrue(manager.isMigrated());
        // The taken-over profile is switched off so the tour steps below must keep an inactive
        // flag, not only an active one.
        manager.toggleActive(manager.getProfile(0).getId());
        assertEquals("olga(off) ", names(manager.getProfiles()));

        // Leaving the tour restores every profile, also when the tour profile is not the last one.
        add("a");
        manager.addTourProfile();
        // With olga, a and the tour profile present, this swaps index 1 and index 2, moving the
        // entry at index 2 ahead of a.
        Collections.swap(manager.getProfiles(), 1, 2);
        manager.removeTourProfiles();
        assertEquals("olga(off) a ", names(manager.getProfiles()));
    }

    @Test
    @Config(application = UnencryptedApplication.class)
    public void profilesPersistUnencrypted() throws Exception {
        assertFalse(MobiAuditApplication.getInstance().isEncrypted());
        add("alice");
        // Bob is switched off, so the reload must also keep "bob(off)".
        manager.toggleActive(add("bob").getId());
        assertReadBackAfterRestart();
    }
}
