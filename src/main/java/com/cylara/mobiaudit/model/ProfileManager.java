/*
 * Keeps the user's profiles in memory as an ordered list plus an id-keyed map, and persists them
 * as a JSON map of id to profile in the app-private file "profiles". That file passes through a
 * cipher stream when the application reports that encryption is on. load reads the file once; on
 * first run it instead migrates an older multipleProfiles.txt by giving each profile a fresh
 * random id and saving. The mutating methods update both collections, call save, which rewrites
 * the whole file and notifies the one registered listener, and, for add, remove and toggle, tell
 * ProfileStore to load or unload the profile.
 */
package com.cylara.mobiaudit.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cylara.msp.Msp;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Profile;
import com.cylara.mobiaudit.storage.GeoTrackingDatabase;
import com.cylara.mobiaudit.storage.RawDatasetDatabase;
import com.cylara.mobiaudit.storage.RelationalDatabase;
import com.cylara.mobiaudit.util.CipherStreamFactory;
import com.cylara.mobiaudit.util.FileUtil;
import com.cylara.mobiaudit.util.StringUtils;

import org.apache.commons.io.IOUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * ProfileManager represents the collection of profiles which a user has defined and provides functions for
 * working with the profiles.
 */
public final class ProfileManager
{
	/**
	 * Holds the single instance; the JVM creates it lazily and thread-safely on the first
	 * getInstance call.
	 */
	private static class InstanceHolder
	{
		private static final ProfileManager instance = new ProfileManager();
	}

	/**
	 * On any construction after the first, the holder field is already set, so a second
	 * construction (for example through reflection) throws.
	 */
	private ProfileManager()
	{
		if (null != InstanceHolder.instance)
		{
			// Prevent us from ever being able to instantiate this class using reflection
			throw new IllegalStateException("Already instantiated");
		}
	}

	public static ProfileManager getInstance()
	{
		return InstanceHolder.instance;
	}

	/**
	 * Base directory used to find the legacy multipleProfiles.txt during migration.
	 */
	public static final String APP_DATA_DIR = MobiAuditApplication.getDataDirPath();
	ProfileListener listener;
	/**
	 * Both collections hold the same Profile objects: profiles keeps the order for index access
	 * and profilesById serves id lookups, and the mutators keep the two in step.
	 */
	private ArrayList<Profile> profiles = new ArrayList<Profile>();
	private HashMap<String, Profile> profilesById = new HashMap<String, Profile>();
	/**
	 * Set only when load has migrated the legacy file; read through isMigrated.
	 */
	private boolean migrated = false;

	public interface ProfileListener
	{
		public void onProfilesChanged();
	}

	private void notifyListener()
	{
		if (listener != null)
		{
			listener.onProfilesChanged();
		}
	}

	/**
	 * Returns the first active profile in list order that is MAJ and not logged out of MAJ, or
	 * null when none qualifies.
	 */
	public Profile getActiveProfile()
	{
		ArrayList<Profile> profiles = getActiveProfiles();
		for (Profile profile : profiles)
		{
			if (profile.isMAJ() && !profile.isMAJLogedOut())
			{
				return profile;
			}
		}

		return null;
	}

	public Profile getProfile(final int index)
	{
		return profiles.get(index);
	}

	/**
	 * The profile is written to disk by save before ProfileStore is told about it.
	 */
	public void addProfile(final Profile profile)
	{
		profiles.add(profile);
		profilesById.put(profile.getId(), profile);
		save();

		ProfileStore.getInstance().addProfile(profile);
	}

	public void setListener(final ProfileListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Does nothing when there is no active profile, when the alias is null or when it equals the
	 * current alias, so an unchanged alias never causes a save.
	 */
	public void setActiveIdentityAlias(final String alias)
	{
		final Profile profile = getActiveProfile();

		if (null != profile && null != alias && !alias.equals(profile.getIdentityAlias()))
		{
			profile.setIdentityAlias(alias);
			replaceProfile(profile.getId(), profile);
		}
	}

	/**
	 * Finds the slot of the profile currently stored under profileId and puts the given object
	 * there in both collections. The new object takes over the old profile's encrypted-file-format
	 * flag, so a replacement built elsewhere does not reset it.
	 */
	public void replaceProfile(final String profileId, final Profile profile)
	{
		final int index = profiles.indexOf(profilesById.get(profileId));
		final Profile oldProfile = getProfileById(profileId);

		if (null != oldProfile)
		{
			// Keep the stored file format flag
			profile.setEncrytedFileFormatV2(oldProfile.isEncrytedFileFormatV2());
		}

		profiles.set(index, profile);
		profilesById.put(profileId, profile);
		save();
	}

	private ArrayList<String> collectUrls(final ArrayList<Profile> profiles)
	{
        final ArrayList<String> urls = new ArrayList<String>();

        for (Profile profile : profiles)
        {
        	urls.add(profile.getUrl());
        }

        return urls;
	}

	/**
	 * Changes memory only and does not call save, so the flags reach disk only if a later call
	 * saves.
	 */
	public void setAllFirstSync(final boolean isFirstSync)
	{
		for (int i=0; i<profiles.size(); i++)
		{
            profiles.get(i).isFirstSync = isFirstSync;
		}
	}

	/**
	 * Returns true when it removed or added any profile. Active non-MAJ profiles whose URL is
	 * missing from the server list are removed. Then each Msp whose URL matches no kept profile
	 * gets a new profile with a random id, the active profile's username and password, and the
	 * Msp's vendor and contact details. Example: profiles A and B with server list B, C removes A,
	 * keeps B and adds C.
	 */
	public synchronized boolean syncWithServerList(final List<Msp> list)
	{
		boolean syncedWithServerList = false;
        final Profile activeProfile = getActiveProfile();
        final ArrayList<Profile> profiles = getActiveProfiles();

        final ArrayList<Profile> toSync = new ArrayList<Profile>();
        final List<String> allURLs = Msp.collectWebApplicationUrls(list);

        for (final Profile profile : profiles)
        {
            if (profile.isMAJ()) continue;

            if (!allURLs.contains(profile.getUrl()))
            {
            	removeProfile(profile.getId());
            	syncedWithServerList = true;
            }
            else
            {
            	toSync.add(profile);
            }
        }

		final ArrayList<String> urls = collectUrls(toSync);

		for (final Msp msp : list)
		{
			if (!urls.contains(msp.getWebApplicationUrl()))
			{
				final Profile newProfile = new Profile(activeProfile.getUsername(), activeProfile
						.getPassword(), msp.getWebApplicationUrl());

				newProfile.setMspName(msp.getVendorName());
				newProfile.setMspEmail(msp.getEmailContact());
				newProfile.setMspPhone(msp.getPhoneContact());
                newProfile.setMspId(msp.getMspId());

                newProfile.setId(UUID.randomUUID().toString());

				addProfile(newProfile);

				syncedWithServerList = true;
			}
		}

		return syncedWithServerList;
	}

	public Profile getProfileById(final String id)
	{
		return profilesById.get(id);
	}

	/**
	 * Set before the read is attempted, so load reads the file at most once per process, even when
	 * that attempt fails.
	 */
	boolean loaded = false;

	/**
	 * Rebuilds the ordered list from the values of the saved map, so list order follows HashMap
	 * iteration rather than the order in which profiles were added.
	 */
	public void load()
	{
		if (loaded)
		{
			return;
		}

		loaded = true;

		try
		{
			// openFileInput throws FileNotFoundException when the file does not exist yet, which
			// sends control to the legacy migration below.
			InputStream is = MobiAuditApplication.getAppContext().openFileInput("profiles");

	        boolean encrypt = MobiAuditApplication.getInstance().isEncrypted();

	        // Mirrors save: a file written while encryption was on can be parsed only if
	        // isEncrypted still reports true.
	        if (encrypt)
	        {
	            is = CipherStreamFactory.decryptingStream(is);
	        }

			String json = IOUtils.toString(is);
			is.close();

            json = StringUtils.asIsCopy(json);

			Gson gson = new Gson();

            Type profileMapType = new TypeToken<HashMap<String, Profile>>()
			{
			}.getType();

			profilesById = new HashMap<String, Profile>();
			profiles = new ArrayList<Profile>();

			// Replaces the empty map with the one Gson builds, keyed by the ids that were saved.
			profilesById = gson.fromJson(json, profileMapType);

			for (final String key : profilesById.keySet())
			{
				profiles.add(profilesById.get(key));
			}
		}
		catch (FileNotFoundException fnfe)
		{
			try
			{
				String json = FileUtil.readFile(APP_DATA_DIR + "multipleProfiles.txt");

				// A missing, empty or "{}" legacy file means there is nothing to migrate, and both
				// collections stay empty.
				if (json == null || json.length() == 0 || json.equals("{}"))
				{
					return;
				}

                json = StringUtils.unescapeText( json );

				Gson gson = new Gson();

                Type profileMapType = new TypeToken<HashMap<String, Profile>>()
				{
				}.getType();

				profilesById = new HashMap<String, Profile>();
				profiles = new ArrayList<Profile>();

				final HashMap<String, Profile> oldProfiles = gson.fromJson(json, profileMapType);

				for (final String key : oldProfiles.keySet())
				{
					final Profile profile = oldProfiles.get(key);
					// Legacy keys are discarded; each profile gets a new random UUID, which
					// becomes both its id and its map key.
					profile.setId(UUID.randomUUID().toString());
					profilesById.put(profile.getId(), profile);
					profiles.add(profile);
				}

				// Writing the "profiles" file now means the next launch takes the normal read path
				// instead of migrating again.
				save();

				migrated = true;
			}
			catch (final Exception e)
			{
			    e.printStackTrace();
			}
		}
		catch (IOException e)
		{
		    e.printStackTrace();
		}

		// Logged on each call that gets past the loaded guard, including one whose read failed.
		Analytics.logEvent("APP START", "Application Launched");
	}

	/**
	 * Drops the profile from memory, saves, and unloads it from ProfileStore on the calling
	 * thread. Its data file, data directory and three database files are then deleted on a
	 * background thread, where failures are only printed.
	 */
	public void removeProfile(final String id)
	{
		final Profile profile = profilesById.get(id);

		profiles.remove(profile);
		profilesById.remove(profile.getId());
		save();

		ProfileStore.getInstance().unloadProfile(profile);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
        		// Per-profile storage is named from the data directory plus the id: "<id>data.txt"
        		// and a directory named by the id.
        		FileUtil.deleteFile(MobiAuditApplication.getDataDirPath() + id+"data.txt");
        		FileUtil.deleteDirectory(MobiAuditApplication.getDataDirPath() + id);

        		try
        		{
        			GeoTrackingDatabase.deleteDatabaseFile( id  );
        			RawDatasetDatabase.deleteDatabaseFile( id );
        			RelationalDatabase.deleteDatabaseFile( id );
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        		}
        	}
        }).start();
    }

	public int getProfileCount()
	{
		return profiles.size();
	}

	/**
	 * Flips the active flag, clears the GCM registration id and saves. It then loads the profile
	 * into ProfileStore if it became active, or unloads it if it became inactive, and returns the
	 * same object.
	 */
	public Profile toggleActive(final String id)
	{
		final Profile profile = profilesById.get(id);
		profile.setActive(!profile.getActive());
        profile.setGCMRegistrationId (null);
		save();

		final ProfileStore profileStore = ProfileStore.getInstance();

		if (profile.getActive())
		{
			profileStore.loadProfile(profile);
		}
		else
		{
			profileStore.unloadProfile(profile);
		}

		return profile;
	}

	/**
	 * Builds a new list in stored order on each call. Changing the result does not affect the
	 * manager, unlike getProfiles, which returns the internal list itself.
	 */
	public ArrayList<Profile> getActiveProfiles()
	{
		ArrayList<Profile> activeProfiles = new ArrayList<Profile>();

		for (int i =0; i<profiles.size(); i++)
		{
			Profile p = profiles.get(i);
			if (p.getActive()) activeProfiles.add(p);
		}

		return activeProfiles;
	}


	public ArrayList<Profile> getProfiles()
	{
		return profiles;
	}
    /**
     * Serialises the id map, not the list, so the file holds one entry per id. When encrypting,
     * the cipher stream is closed first and then the file stream it wraps. The listener is
     * notified only after a successful write. An IOException is rethrown unchecked, so callers
     * such as addProfile stop before their later steps.
     */
    public synchronized void save()
    {
    	Gson gson = new Gson();

        String json = gson.toJson(profilesById);

        json = StringUtils.asIs(json);

        try
        {
            OutputStream os = MobiAuditApplication.getAppContext().openFileOutput("profiles", 0);
            OutputStream rawStream = null;

            boolean encrypt = MobiAuditApplication.getInstance().isEncrypted();

            if (encrypt)
            {
                rawStream = os;
                os = CipherStreamFactory.encryptingStream(os);
            }

            os.write(json.getBytes());

            os.close();

            if (rawStream != null)
            {
                rawStream.close();
            }

            notifyListener();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();

            throw new RuntimeException(ex);
        }
    }

	public boolean isMigrated()
	{
		return migrated;
	}

    /**
     * Prepares tour mode: each profile records its current active state in wasActive and is
     * deactivated, then a tour profile with a random id is appended and saved. These changes go
     * through save only, not through ProfileStore.
     */
    public void addTourProfile()
    {
    	ArrayList<Profile> profiles = getProfiles();
    	for (int i = 0; i<profiles.size(); i++)
    	{
    		Profile p = profiles.get(i);
            p.setWasActive(p.getActive()); // store whether we were active or not so we can reset after demo mode
            if(p.getActive()) p.setActive(false);  // make all other profiles inactive
    	}

		final Profile profile = new Profile("demouser","DEMO_PASSWORD","https://tour.example");
		profile.setIsTour(true);
        profile.setId(UUID.randomUUID().toString());
        profiles.add(profile);
		profilesById.put(profile.getId(), profile);
		save();
	}

    /**
     * Undoes addTourProfile: tour profiles are removed and every other profile's active flag is
     * restored from wasActive.
     */
    public void removeTourProfiles()
    {
    	ArrayList<Profile> profiles = getProfiles();
    	for (int i = 0; i<profiles.size(); i++)
    	{
    		Profile p = profiles.get(i);
            if(p.getIsTour())
            {
            	// getProfiles returns this same list, so removal shifts the later elements down
            	// one slot; the i-- that follows keeps the next element from being skipped.
            	this.profiles.remove(p);
                profilesById.remove(p.getId());
                i--;
            }
            else
            {
            	p.setActive(p.getWasActive()); // set profile active back to what it was
            }
    	}
    	save();
    }
}
